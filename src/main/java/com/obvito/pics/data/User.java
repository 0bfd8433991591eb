/*
 * Represents one account: its id, profile fields (nickname, gender, portrait, birthday) and app
 * counters (favorite pictures, following, followers, folders, and whether the current user follows
 * it). Setters return this for chaining and change only local state, while notifyDataChanged
 * broadcasts the user to main-thread listeners. assign refreshes this instance from another object
 * for the same account, and getSafeNickName supplies a fallback name built from the account id.
 */
package com.obvito.pics.data;

import android.text.TextUtils;

import com.obvito.lib.account.ESAccountManager;
import com.obvito.lib.account.ESUser;
import com.obvito.lib.app.ESApplicationHelper;

public class User {
    public static final String NOTIFICATION_USER_DATA_CHANGED = "NOTIFICATION_USER_DATA_CHANGED";
    private final String account_id;

    private final ProfileInfo profile;
    protected final AppData app_data;

    public User(String accountId) {
        this.profile = new ProfileInfo();
        this.app_data = new AppData();
        this.account_id = accountId;
    }

    // 返回是否赋值成功
    public boolean assign(User another) {
        // Two null account ids count as equal. On a match, the existing profile and app_data
        // objects are refilled in place, not replaced.
        if (!TextUtils.equals(account_id, another.account_id)) {
            return false;
        }
        profile.assign(another.profile);
        app_data.assign(another.app_data);
        return true;
    }

    public String getAccountId() {
        return account_id;
    }

    public String getBirthday() {
        return profile.birthday;
    }

    public int getFavoritePicturesCount() {
        return app_data.favorite_pictures_count;
    }

    public int getFollowingCount() {
        return app_data.following_count;
    }

    public int getFollowerCount() {
        return app_data.follower_count;
    }

    public ESUser.Gender getGender() {
        return profile.gender;
    }

    public int getFoldersCount() {
        return app_data.folders_count;
    }

    // 一定返回昵称
    public String getNickName() {
        return getSafeNickName(account_id, profile.nickname);
    }

    public String getPortrait() {
        return profile.portrait;
    }

    public boolean isFollowedByMe() {
        return app_data.is_followed_by_me;
    }

    public boolean isSelf() {
        // Compares with the account currently signed in through the shared account manager; two
        // null ids count as a match.
        return (TextUtils.equals(account_id, ESAccountManager.sharedInstance.getAccountId()));
    }

    public void notifyDataChanged() {
        // Posts NOTIFICATION_USER_DATA_CHANGED with this user as the payload through the default
        // notification center, delivered on the main thread.
        ESApplicationHelper.defaultNotificationCenter.notifyOnMainThread(NOTIFICATION_USER_DATA_CHANGED, this);
    }

    public User setBirthday(String birthday) {
        profile.birthday = birthday;
        return this;
    }

    public User setFollowingCount(int count) {
        // Negative counts are ignored and the old value is kept, unlike setFavoritePicturesCount
        // and setFoldersCount, which store any value.
        if (count >= 0) {
            app_data.following_count = count;
        }
        return this;
    }

    public User setFollowerCount(int count) {
        if (count >= 0) {
            app_data.follower_count = count;
        }
        return this;
    }

    public User setFavoritePicturesCount(int count) {
        app_data.favorite_pictures_count = count;
        return this;
    }

    public User setFoldersCount(int count) {
        app_data.folders_count = count;
        return this;
    }

    public User setFollowedByMe(boolean flag) {
        app_data.is_followed_by_me = flag;
        return this;
    }

    public User setGender(ESUser.Gender gender) {
        profile.gender = gender;
        return this;
    }

    public User setNickName(String nickname) {
        profile.nickname = nickname;
        return this;
    }

    public User setPortrait(String portrait) {
        profile.portrait = portrait;
        return this;
    }

    /**
     * Protected, so subclasses can read these counters and refill them through assign.
     */
    protected class AppData {
        public int favorite_pictures_count;
        public int following_count;
        public int follower_count;
        public int folders_count;
        public boolean is_followed_by_me;

        protected void assign(AppData other) {
            favorite_pictures_count = other.favorite_pictures_count;
            folders_count = other.folders_count;
            following_count = other.following_count;
            follower_count = other.follower_count;
            is_followed_by_me = other.is_followed_by_me;
        }
    }

    private class ProfileInfo {
        public String nickname;
        public ESUser.Gender gender;
        public String portrait;
        public String birthday;

        private void assign(ProfileInfo another) {
            nickname = another.nickname;
            gender = another.gender;
            portrait = another.portrait;
            birthday = another.birthday;
        }
    }


    /**
     * Returns nickName unless it is null or empty; in that case it returns the last eight
     * characters of accountId, so "abc123456789" gives "23456789". accountId must then have at
     * least eight characters, or substring throws.
     */
    public static String getSafeNickName(String accountId, String nickName) {
        if (TextUtils.isEmpty(nickName)) {
            return accountId.substring(accountId.length() - 8);
        }
        return nickName;
    }
}
