/*
 * Shows one page-by-page list of users for an account, either the users it follows or its
 * followers, chosen by an intent flag. start packs the account id, nickname and flag into extras,
 * and onCreate reads them into the fields that loadPage uses to pick the request. The first-page
 * panel and the recycler's load-more share the nextCursor field: each page stores the cursor it
 * returned, and the next request sends it. Load-more is switched on only after the first page
 * reports a positive cursor.
 */
package com.obvito.pics.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import ads.ui.AdViewHelper;

import com.bstoneinfo.pics.R;
import com.obvito.lib.activity.ESPanelActivity;
import com.obvito.lib.activity.SubLevelActivityManager;
import com.obvito.lib.panel.ESCaptionPanel;
import com.obvito.lib.panel.ESDataLoadPanel;
import com.obvito.lib.panel.ESRecyclerPanel;
import com.obvito.pics.data.PictureData;
import com.obvito.pics.data.User;

/**
 * Lists the users an account follows, or the users following it. A load panel fetches the first
 * page and the recycler's load-more fetches the rest.
 */
public class FollowUserListActivity extends ESPanelActivity {
    private static final String EXTRA_ACCOUNT_ID = "EXTRA_ACCOUNT_ID";
    private static final String EXTRA_NICKNAME = "EXTRA_NICKNAME";
    private static final String EXTRA_FOLLOWERS = "EXTRA_FOLLOWERS";

    // Paging cursor; a value of zero or less means there is no further page.
    private long nextCursor;
    /**
     * Set once in onCreate from the extras, before either panel can call loadPage.
     */
    private String accountId;
    private boolean followers;

    /**
     * nickname names the owner in the caption; null for the signed-in user's own list.
     */
    public static void startFollowingList(Context context, String accountId, String nickname) {
        start(context, accountId, nickname, false);
    }

    public static void startFollowerList(Context context, String accountId, String nickname) {
        start(context, accountId, nickname, true);
    }

    private static void start(Context context, String accountId, String nickname, boolean followers) {
        SubLevelActivityManager.getInstance().start();
        Intent intent = new Intent(context, FollowUserListActivity.class);
        intent.putExtra(EXTRA_ACCOUNT_ID, accountId);
        intent.putExtra(EXTRA_NICKNAME, nickname);
        intent.putExtra(EXTRA_FOLLOWERS, followers);
        context.startActivity(intent);
    }

    /**
     * Runs on a worker thread. nextCursor starts at the field default 0, which asks the server for
     * the first page.
     */
    private PictureData.UserList loadPage() {
        return followers ? UserFollowAPI.loadFollowers(accountId, nextCursor) : UserFollowAPI.loadFollowing(accountId, nextCursor);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        accountId = getIntent().getStringExtra(EXTRA_ACCOUNT_ID);
        followers = getIntent().getBooleanExtra(EXTRA_FOLLOWERS, false);
        String nickname = getIntent().getStringExtra(EXTRA_NICKNAME);
        String source = followers ? "FollowerList" : "FollowingList";

        final ESRecyclerPanel<User> userPanel = new ESRecyclerPanel<User>(this) {
            @Override
            protected Result<User> loadData() {
                Result<User> result = new Result<>();
                PictureData.UserList userList = loadPage();
                // The API returns null on any failure, so the result then stays unsuccessful with
                // no data.
                result.isSuccess = (userList != null);
                if (result.isSuccess) {
                    nextCursor = userList.next_cursor;
                    // For example, next_cursor 0 ends paging, while 57 is stored and sent as the
                    // cursor of the next load.
                    result.isDataEnd = nextCursor <= 0;
                    result.dataList = userList.users;
                }
                return result;
            }
        };
        // Each row gets the source label, "FollowerList" or "FollowingList", matching the list
        // being shown.
        userPanel.getAdapter().addDefaultViewHolderCreator(parent -> new UserItemViewHolder(parent, source));

        userPanel.addChild(new ESDataLoadPanel<PictureData.UserList>(this) {
            @Override
            protected PictureData.UserList fetchData() {
                return loadPage();
            }

            @Override
            protected void onDataReady(PictureData.UserList data) {
                userPanel.getAdapter().append(data.users);
                nextCursor = data.next_cursor;
                // With no further page, load-more stays off and only the first page is shown.
                if (nextCursor > 0) {
                    userPanel.enableLoadmore();
                }
            }
        });
        // Follow changes made from a profile opened from this list reach the rows already shown.
        userPanel.addObserver(User.NOTIFICATION_USER_DATA_CHANGED, AdViewHelper.createUserObserver(userPanel.getAdapter()));

        ESCaptionPanel captionPanel = new ESCaptionPanel(userPanel);
        String caption = getString(followers ? R.string.followers : R.string.following);
        // An empty or null nickname shows the bare caption. Otherwise the nickname and a space
        // come before it.
        captionPanel.setCaption(TextUtils.isEmpty(nickname) ? caption : nickname + " " + caption);
        this.setMainPanel(captionPanel);
    }
}
