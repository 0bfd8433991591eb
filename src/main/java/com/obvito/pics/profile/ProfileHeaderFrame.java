/*
 * Renders the profile header with the user's portrait, nickname, following and follower counts,
 * login button and settings badge. refreshUserInfo switches between the signed-in layout and the
 * anonymous one. It runs on load, after sign-in or sign-out, and when a user-data notification
 * carries a user that reports itself as the current one. Account verification posts that
 * notification rather than refreshing directly. The badge is read from BadgeManager on load and on
 * each PROFILE_BADGE_CHANGED notification.
 */
package com.obvito.pics.profile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import ads.ui.AdViewHelper;

import com.bstoneinfo.pics.R;
import com.obvito.lib.account.ESAccountManager;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.ui.frame.ESFrame;
import com.obvito.lib.utils.ESUtils;
import com.obvito.pics.data.CurrentUser;
import com.obvito.pics.data.User;
import com.obvito.pics.settings.NewSettingsActivity;

import java.util.Observable;

public class ProfileHeaderFrame extends ESFrame {
    private final PortraitView portraitView;
    private final TextView nicknameView;
    private final TextView followingCountView;
    private final TextView followerCountView;
    private final TextView loginButton;
    private final View followingLayout;
    private final View followerLayout;

    public ProfileHeaderFrame(Context context) {
        super(context, R.layout.my_profile_header);
        portraitView = findViewById(R.id.iv_portrait);
        nicknameView = findViewById(R.id.tv_nickname);
        followingCountView = findViewById(R.id.tv_following_count);
        followerCountView = findViewById(R.id.tv_follower_count);
        loginButton = findViewById(R.id.tv_login);
        followingLayout = findViewById(R.id.layout_following);
        followerLayout = findViewById(R.id.layout_follower);
    }

    /**
     * A count of zero hides the badge; any other count, such as 3, shows it with the text "3".
     */
    private void refreshBadge() {
        int count = BadgeManager.getBadgeCount();
        View badgeView = findViewById(R.id.settings_badge_layout);
        if (count == 0) {
            badgeView.setVisibility(View.GONE);
        } else {
            badgeView.setVisibility(View.VISIBLE);
            TextView countView = findViewById(R.id.tv_settings_badge);
            countView.setText(String.valueOf(count));
        }
    }

    /**
     * Restores the white status bar when the sign-in prompt reports back, whatever the result.
     */
    private void onStatusBarReset(boolean result) {
        ESUtils.setStatusBarColor(getActivity(), Color.WHITE);
    }

    private void onUserDataChanged(Observable obs, Object arg0) {
        // The payload is cast to User without a check, so this notification must carry a User.
        // Changes to other users are ignored.
        User user = (User) arg0;
        if (user.isSelf()) {
            refreshUserInfo();
        }
    }

    private void onLoginClick(View v) {
        ESAccountManager accountManager = ESAccountManager.sharedInstance;
        if (!accountManager.isSignin()) {
            // Dims the status bar with translucent black while the prompt is open. Clicks while
            // signed in do nothing.
            ESUtils.setStatusBarColor(getActivity(), Color.argb(0x99, 0x00, 0x00, 0x00));
            SignInPromptPanel.showOnRoot(getActivity(),
                    "ProfileHead", null, null, this::onStatusBarReset);
        }
    }

    /**
     * Uses the signed-in account id; these layouts are visible only when signed in.
     */
    private void onFollowingClick(View v) {
        FollowUserListActivity.startFollowingList(getContext(),
                ESAccountManager.sharedInstance.getAccountId(), null);
        ESEventAnalyses.event("MyFollowingList");
    }

    private void onFollowerClick(View v) {
        FollowUserListActivity.startFollowerList(getContext(),
                ESAccountManager.sharedInstance.getAccountId(), null);
        ESEventAnalyses.event("MyFollowerList");
    }

    private void onSettingsClick(View v) {
        Intent intent = new Intent(getContext(), NewSettingsActivity.class);
        getActivity().startActivity(intent);
    }

    private void onBadgeChanged(Observable o, Object arg0) {
        refreshBadge();
    }

    private void refreshUserInfo() {
        if (ESAccountManager.sharedInstance.isSignin()) {
            // A fresh CurrentUser is read on each refresh.
            User user = new CurrentUser();
            portraitView.setPortrait(user.getPortrait());
            String nickname = user.getNickName();
            // An empty nickname shows a placeholder string instead.
            if (TextUtils.isEmpty(nickname)) {
                nicknameView.setText(R.string.empty_nick_name_description);
            } else {
                nicknameView.setText(nickname);
            }
            loginButton.setVisibility(View.GONE);
            followingLayout.setVisibility(View.VISIBLE);
            followerLayout.setVisibility(View.VISIBLE);
            followingCountView.setText(AdViewHelper.formatCount(user.getFollowingCount()));
            followerCountView.setText(AdViewHelper.formatCount(user.getFollowerCount()));
        } else {
            // When signed out, the portrait is cleared, an anonymous name is shown and the follow
            // counts are hidden.
            portraitView.setPortrait(null);
            nicknameView.setText(R.string.user_anonymous);
            loginButton.setVisibility(View.VISIBLE);
            followingLayout.setVisibility(View.GONE);
            followerLayout.setVisibility(View.GONE);
        }
    }

    private ESAccountManager.IAccountListener accountListener = new ESAccountManager.IAccountListener() {
        @Override
        public void verifyWillStart() {

        }

        @Override
        public void verifyDidFail() {

        }

        @Override
        public void verifyDidFinish(ESAccountManager.VerifyParameter verifyParameter) {
            // Broadcasts instead of refreshing, so the update returns through onUserDataChanged if
            // the user reports isSelf.
            ESApplicationHelper.defaultNotificationCenter.notifyOnMainThread("NOTIFICATION_USER_DATA_CHANGED", new CurrentUser());
        }

        @Override
        public void signinWillFinish(ESAccountManager.SigninParameter signinParameter) {

        }

        @Override
        public void signinSubThreadTask(ESAccountManager.SigninParameter signinParameter) {

        }

        @Override
        public void signinDidFinish(ESAccountManager.SigninParameter signinParameter) {
            refreshUserInfo();
        }

        @Override
        public void signoutWillFinish() {

        }

        @Override
        public void signoutSubThreadTask() {

        }

        @Override
        public void signoutDidFinish() {
            refreshUserInfo();
        }
    };

    @Override
    public void destroy() {
        // The account listener is removed before the base teardown.
        ESAccountManager.sharedInstance.removeSignListener(accountListener);
        super.destroy();
    }

    @Override
    protected void onLoad() {
        super.onLoad();
        // Fills in the current user before any listeners are registered, so the header is correct
        // from the first frame.
        refreshUserInfo();
        addObserver("NOTIFICATION_USER_DATA_CHANGED", this::onUserDataChanged);
        ESAccountManager.sharedInstance.addSignListener(accountListener);
        setOnClickListener(loginButton, this::onLoginClick);
        setOnClickListener(R.id.layout_following, this::onFollowingClick);
        setOnClickListener(R.id.layout_follower, this::onFollowerClick);
        setOnClickListener(R.id.iv_settings, this::onSettingsClick);
        addObserver("PROFILE_BADGE_CHANGED", this::onBadgeChanged);
        // The badge is set from the current count right away, without waiting for the first
        // notification.
        refreshBadge();
    }
}
