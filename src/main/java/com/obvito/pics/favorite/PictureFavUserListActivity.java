/*
 * Lists the users who favorited a given picture, using the same two-stage paging as the folder
 * list. An ESDataLoadPanel child fetches the first page with nextCursor at its default of zero,
 * appends it, and enables load-more when the returned cursor is positive. The recycler panel's
 * loadData then fetches each later page, and both stages share nextCursor. Rows pass "PicFavUser"
 * when opening a profile, and the list listens for user data changes.
 */
package com.obvito.pics.favorite;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bstoneinfo.pics.R;
import ads.ui.AdViewHelper;
import com.obvito.lib.activity.ESPanelActivity;
import com.obvito.lib.panel.ESCaptionPanel;
import com.obvito.lib.panel.ESDataLoadPanel;
import com.obvito.lib.panel.ESRecyclerPanel;
import com.obvito.lib.view.ESRecyclerView;
import com.obvito.pics.data.PictureApi;
import com.obvito.pics.data.PictureData;
import com.obvito.pics.data.User;
import com.obvito.pics.profile.UserItemViewHolder;
import com.obvito.pics.profile.UserProfileActivity;

public class PictureFavUserListActivity extends ESPanelActivity {
    // Paging cursor; a value of zero or less means there is no further page.
    private long nextCursor;

    /**
     * This row holder reuses UserItemViewHolder with "PicFavUserList" and overrides only
     * openProfile, so that UserProfileActivity opens with "PicFavUser".
     */
    private class FavUserViewHolder extends UserItemViewHolder {
        public FavUserViewHolder(@NonNull ViewGroup parent) {
            super(parent, "PicFavUserList");
        }

        @Override
        protected void openProfile(User user) {
            UserProfileActivity.openProfile(getContext(), user, "PicFavUser");
        }
    }

    /**
     * Passed to the adapter below as its default view holder creator.
     */
    private ESRecyclerView.ViewHolder createUserViewHolder(ViewGroup viewGroup) {
        return new FavUserViewHolder(viewGroup);
    }

    public static void start(Context activity, String picKey) {
        Intent intent = new Intent(activity, PictureFavUserListActivity.class);
        intent.putExtra("EXTRA_PIC_KEY", picKey);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String picKey = getIntent().getStringExtra("EXTRA_PIC_KEY");

        final ESRecyclerPanel userPanel = new ESRecyclerPanel(this){
            @Override
            protected Result<User> loadData() {
                Result<User> result = new Result<>();
                // A null list keeps nextCursor as it was, so the next attempt repeats the same
                // page. A next_cursor of 0 or less marks the end of the data; for example, 25
                // keeps load-more going and 0 stops it.
                PictureData.UserList userList = PictureApi.loadFavoriteUsers(picKey, nextCursor);
                result.isSuccess = (userList != null);
                if (result.isSuccess) {
                    nextCursor = userList.next_cursor;
                    result.isDataEnd = nextCursor <= 0;
                    result.dataList = userList.users;
                }
                return result;
            }
        };
        userPanel.getAdapter().addDefaultViewHolderCreator(parent -> createUserViewHolder(parent));

        userPanel.addChild(new ESDataLoadPanel<PictureData.UserList>(this) {
            @Override
            protected PictureData.UserList fetchData() {
                return PictureApi.loadFavoriteUsers(picKey, nextCursor);
            }

            @Override
            protected void onDataReady(PictureData.UserList data) {
                // Dismisses the loading panel, then appends the first page and decides from the
                // cursor whether load-more is needed.
                dismiss();
                userPanel.getAdapter().append(data.users);
                nextCursor = data.next_cursor;
                if (nextCursor > 0) {
                    userPanel.enableLoadmore();
                }
            }
        });
        // This observer is added as soon as the panel is built rather than in onLoad. Changes
        // posted under "NOTIFICATION_USER_DATA_CHANGED" go to an observer built around this
        // panel's adapter.
        userPanel.addObserver("NOTIFICATION_USER_DATA_CHANGED", AdViewHelper.createUserObserver(userPanel.getAdapter()));

        ESCaptionPanel captionPanel = new ESCaptionPanel(userPanel);
        captionPanel.setCaption(R.string.picture_fav_user_list_caption);
        this.setMainPanel(captionPanel);
    }
}
