/*
 * Activity showing another user's profile: a header with portrait, nickname, follow counts and
 * follow buttons, above a two-column grid of that user's favorite folders. openProfile puts the
 * user into the intent as JSON, onCreate parses it back and installs ProfilePanel, whose onLoad
 * attaches the header and grid and requests the folder list. Folder cells open the folder on tap
 * and toggle a thumb-up locally before the request, undoing it when the request returns null. Both
 * panels observe notifications so changes made elsewhere to folders or user data are merged into
 * the shown objects and redrawn, and the thumb-up toggle posts the same folder notification
 * itself.
 */
package com.obvito.pics.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.GridLayoutManager;

import ads.ui.AdViewHelper;
import ads.ui.ImageLoader;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.bstoneinfo.pics.R;
import com.obvito.lib.activity.ESPanelActivity;
import com.obvito.lib.activity.SubLevelActivityManager;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.panel.ESPanel;
import com.obvito.lib.panel.ESRecyclerPanel;
import com.obvito.lib.utils.ESUtils;
import com.obvito.lib.view.ESImageView;
import com.obvito.lib.view.ESRecyclerView;
import com.obvito.pics.data.PictureApi;
import com.obvito.pics.data.PictureData;
import com.obvito.pics.data.PictureItem;
import com.obvito.pics.data.User;
import com.obvito.pics.favorite.FavoriteImageListActivity;

import java.util.Observable;
import java.util.Observer;

public class UserProfileActivity extends ESPanelActivity {

    /**
     * Main panel; inner classes use it to reload folders and to reach the grid adapter.
     */
    private ProfilePanel profilePanel;

    public static void openProfile(Context context, User user, String from) {
        // No profile opens without an account id, since the folder and follow-list calls use it.
        if (user == null || TextUtils.isEmpty(user.getAccountId()))
            return;

        SubLevelActivityManager.getInstance().start();
        Intent intent = new Intent(context, UserProfileActivity.class);
        // The user travels as JSON under EXTRA_USER, the key onCreate reads.
        intent.putExtra("EXTRA_USER", new Gson().toJson(user));
        context.startActivity(intent);

        ESEventAnalyses.event("OthersProfileShow", "from", from);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        User user = null;
        try {
            // The TypeToken gives Gson the User type; on a parse exception the activity returns
            // without creating a panel.
            user = (new Gson()).fromJson(getIntent().getStringExtra("EXTRA_USER"), new TypeToken<User>() {
            }.getType());
        } catch (Exception e) {
            return;
        }

        profilePanel = new ProfilePanel(this, user);
        setMainPanel(profilePanel);
    }

    public class ProfilePanel extends ESPanel {

        private final User user;
        private final ProfileHeaderPanel header;
        private final LinearLayout listContainer;
        private final View loadingView;
        private final View refreshView;
        private final ESRecyclerPanel folderPanel;

        public ProfilePanel(Context context, User user) {
            super(context, R.layout.profile);
            this.user = user;
            // The header is built here but attached to the list container in onLoad.
            header = new ProfileHeaderPanel(getContext(), user);
            listContainer = (LinearLayout) findViewById(R.id.linearLayout);
            loadingView = findViewById(R.id.loading_layout);
            refreshView = findViewById(R.id.refresh_layout);
            getRootView().setBackgroundColor(getContext().getResources().getColor(com.obvito.lib.R.color.design_grey_bg));

            // Two columns, matching the column-parity margins set in FolderViewHolder.bind.
            GridLayoutManager manager = new GridLayoutManager(context, 2);
            folderPanel = new ESRecyclerPanel<>(context, manager);
            // The adapter builds a FolderViewHolder for each FavoriteFolder item.
            folderPanel.getAdapter().addViewHolderCreator(PictureData.FavoriteFolder.class,
                    group -> createFolderViewHolder(group));
        }

        private void showFolders(PictureData.FavoriteFolderList folderList) {
            loadingView.setVisibility(View.GONE);
            // A null list shows the refresh view; the loading view is hidden in both cases.
            if (folderList == null)
                refreshView.setVisibility(View.VISIBLE);
            else {
                for (PictureData.FavoriteFolder folder : folderList.folders) {
                    // Each folder is stamped with this profile's user before the adapter gets it.
                    folder.owner = user;
                }
                folderPanel.getAdapter().append(folderList.folders);
            }
        }

        private ESRecyclerView.ViewHolder createFolderViewHolder(@NonNull ViewGroup parent) {
            return new FolderViewHolder(parent);
        }

        private void onRefreshClick(View v) {
            profilePanel.loadFolders();
        }

        private void loadFolders() {
            // Loading shows and refresh hides until showFolders handles the result.
            loadingView.setVisibility(View.VISIBLE);
            refreshView.setVisibility(View.GONE);
            PictureApi.loadOtherFolders(user.getAccountId(), result -> showFolders(result));
        }

        @Override
        protected void onLoad() {
            super.onLoad();
            // Header goes at index 0; the grid follows with full width, height 0 and weight 1, so
            // it fills the remaining height.
            addChild(header, listContainer, 0);
            addChild(folderPanel, listContainer, new LinearLayout.LayoutParams(-1, 0, 1));
            ESUtils.setOnClickListener(refreshView, v -> onRefreshClick(v));
            // Folder changes posted from elsewhere are merged into this grid's items.
            addObserver("FAVORITE_FOLDER_CHANGED", createFolderObserver(folderPanel.getAdapter()));

            loadFolders();
        }
    }

    private class FolderViewHolder extends ESRecyclerView.ViewHolder<PictureData.FavoriteFolder> {

        /**
         * Four preview slots; thumbIds and thumbViews share indexes 0 to 3.
         */
        private final int[] thumbIds = {R.id.iv_image1, R.id.iv_image2, R.id.iv_image3, R.id.iv_image4};
        private final ESImageView[] thumbViews = new ESImageView[4];
        private final RelativeLayout itemBackground;
        private final TextView titleView;
        private final TextView countView;
        private final TextView thumbCountView;
        private final AppCompatImageView thumbIcon;

        public FolderViewHolder(@NonNull ViewGroup parent) {
            super(parent, R.layout.others_folder_item_view);
            itemBackground = (RelativeLayout) findViewById(R.id.item_bg);
            for (int i = 0; i < 4; i++) {
                thumbViews[i] = (ESImageView) findViewById(thumbIds[i]);
            }
            titleView = (TextView) findViewById(com.obvito.lib.R.id.tv_title);
            countView = (TextView) findViewById(R.id.tv_count);
            thumbCountView = (TextView) findViewById(R.id.tv_thumb);
            thumbIcon = (AppCompatImageView) findViewById(R.id.iv_thumb);
        }

        private void openFolderList(PictureData.FavoriteFolder folder, View v) {
            FavoriteImageListActivity.launch(getContext(), folder, false, "Profile");
        }

        private void onThumbUpClick(PictureData.FavoriteFolder folder, View v) {
            // The state flips before the request, and the new state is what is sent; the event is
            // logged only when the folder becomes thumbed up.
            toggleThumbUpLocal(folder);
            if (folder.is_thumbup)
                ESEventAnalyses.event("FolderThumbUp", "from", "Profile");
            PictureApi.thumbupFolder(folder.folder_id, folder.is_thumbup, result -> onThumbUpResult(folder, result));
        }

        private void onThumbUpResult(PictureData.FavoriteFolder folder, PictureApi.ThumbupResult result) {
            // The request failed: undo the local toggle
            if(result == null){
                toggleThumbUpLocal(folder);
            }
        }

        // Flips the thumb-up state locally and tells other views about the change
        private void toggleThumbUpLocal(PictureData.FavoriteFolder folder) {
            // Example: is_thumbup true with sum 5 becomes false with 4, and a second call restores
            // true with 5, which is how onThumbUpResult undoes a failed request.
            boolean thumbup = folder.is_thumbup;
            int count = folder.thumbup_sum;
            if (thumbup)
                count--;
            else
                count++;
            folder.thumbup_sum = count;
            folder.thumbup_sum = count;
            folder.is_thumbup = !thumbup;
            // Redraws the whole grid, then posts the folder so other observers can pick up the
            // change.
            profilePanel.folderPanel.getAdapter().notifyDataSetChanged();
            ESApplicationHelper.defaultNotificationCenter.notifyOnMainThread("FAVORITE_FOLDER_CHANGED", folder);
        }

        @Override
        protected void bind(int position, PictureData.FavoriteFolder folder) {
            View.OnClickListener l = v -> openFolderList(folder, v);

            ViewGroup.MarginLayoutParams lps = (ViewGroup.MarginLayoutParams) itemBackground.getLayoutParams();
            // Even positions are the left column, with 12dp outside and 6dp inside; odd positions
            // mirror that, so the gap between columns is 12dp.
            if (position % 2 == 0) {
                lps.leftMargin = ESUtils.dip2px(12);
                lps.rightMargin = ESUtils.dip2px(6);
            } else {
                lps.leftMargin = ESUtils.dip2px(6);
                lps.rightMargin = ESUtils.dip2px(12);
            }
            // Only positions 0 and 1, the first row, get a top margin.
            lps.topMargin = position <= 1 ? ESUtils.dip2px(12) : 0;
            itemBackground.setLayoutParams(lps);

            for (int i = 0; i < 4; i++) {
                // Slots past the preview list, or all four when it is null, are cleared so a
                // recycled holder shows no old image.
                if (folder.preview_images == null || i >= folder.preview_images.size()) {
                    thumbViews[i].setImageBitmap(null);
                } else {
                    PictureItem pictureItem = new PictureItem(folder.preview_images.get(i));
                    new ImageLoader(thumbViews[i], pictureItem).load();
                }
                // Each preview slot opens the folder, as do the title and count.
                thumbViews[i].setOnClickListener(l);
            }

            // A folder with no name shows the default title and hides the thumb-up count and icon.
            if (TextUtils.isEmpty(folder.name)) {
                titleView.setText(R.string.folder_default_name);
                thumbCountView.setVisibility(View.GONE);
                thumbIcon.setVisibility(View.GONE);
            } else {
                titleView.setText(folder.name);
                thumbCountView.setVisibility(View.VISIBLE);
                thumbIcon.setVisibility(View.VISIBLE);
                thumbCountView.setText(String.valueOf(folder.thumbup_sum));
                // The icon is tinted with the main color when thumbed up, otherwise with the third
                // text color.
                thumbIcon.setColorFilter(getContext().getResources().getColor(folder.is_thumbup ? com.obvito.lib.R.color.design_main_color : com.obvito.lib.R.color.design_third_text));
                View.OnClickListener thumbClickListener = v -> onThumbUpClick(folder, v);
                thumbCountView.setOnClickListener(thumbClickListener);
                thumbIcon.setOnClickListener(thumbClickListener);
            }

            // %s in the template is replaced with the total picture count.
            countView.setText(UserProfileActivity.this.getString(R.string.folder_picture_count).replace("%s", String.valueOf(folder.total_pictures)));

            ESUtils.setOnClickListener(titleView, l);
            ESUtils.setOnClickListener(countView, l);
        }
    }

    private class ProfileHeaderPanel extends ESPanel {

        private final User user;

        private final PortraitView portraitView;
        private final TextView nicknameView;
        private final TextView followingCountView;
        private final TextView followerCountView;
        private final TextView followButton;
        private final TextView followedButton;

        public ProfileHeaderPanel(Context context, User user) {
            super(context, R.layout.others_profile_header);
            this.user = user;
            portraitView = (PortraitView) findViewById(R.id.iv_portrait);
            nicknameView = (TextView) findViewById(R.id.tv_nickname);
            followingCountView = (TextView) findViewById(R.id.tv_following_count);
            followerCountView = (TextView) findViewById(R.id.tv_follower_count);
            followButton = (TextView) findViewById(R.id.tv_follow);
            followedButton = (TextView) findViewById(R.id.tv_followed);
            ESUtils.setOnClickListener(findViewById(R.id.iv_back), v -> onBackClick(v));
        }

        private void onBackClick(View v) {
            UserProfileActivity.this.finish();
        }

        private void onFollowResult(boolean follow, Boolean result) {
            // Only a false result shows a toast, worded for follow or unfollow.
            if (!result)
                Toast.makeText(getContext(), follow ? R.string.follow_failed : R.string.unfollow_failed, Toast.LENGTH_SHORT).show();
        }

        private void onFollowRequest(boolean follow, boolean verify) {
            // verify is the prompt's result: true when already signed in or after a successful
            // login, so the request is sent only then.
            if (verify) {
                UserFollowAPI.follow(follow, user, result -> onFollowResult(follow, result));
                if (follow)
                    ESEventAnalyses.event("FollowUser", "from", "profile");
                else
                    ESEventAnalyses.event("UnFollowUser", "from", "profile");
            }
        }

        private void onFollowClick(View v) {
            showLoginPrompt(true);
        }

        private void onUnfollowClick(View v) {
            showLoginPrompt(false);
        }

        private void onFollowingListClick(View v) {
            FollowUserListActivity.startFollowingList(UserProfileActivity.this.getActivityContext(), user.getAccountId(), user.getNickName());
            ESEventAnalyses.event("OthersFollowingList");
        }

        private void onFollowerListClick(View v) {
            FollowUserListActivity.startFollowerList(UserProfileActivity.this.getActivityContext(), user.getAccountId(), user.getNickName());
            ESEventAnalyses.event("OthersFollowerList");
        }

        private void onUserDataChanged(Observable observable, Object o) {
            User user = (User) o;
            // The views redraw only when assign returns true for the changed user.
            if (this.user.assign(user))
                refreshViews();
        }

        private void showLoginPrompt(boolean follow) {
            // No tag is passed, so the don't-remind buttons never appear and no stored choice can
            // skip the prompt.
            SignInPromptPanel.showOnRoot(this.getActivity(), "ProfileFollowUser", null, getContext().getString(R.string.follow_login_hint), verify -> onFollowRequest(follow, verify));
        }

        private void refreshViews() {
            portraitView.setPortrait(user.getPortrait());
            nicknameView.setText(user.getNickName());
            followingCountView.setText(AdViewHelper.formatCount(user.getFollowingCount()));
            followerCountView.setText(AdViewHelper.formatCount(user.getFollowerCount()));
            // On the user's own profile both buttons hide; otherwise exactly one of follow and
            // followed shows.
            if (user.isSelf()) {
                followButton.setVisibility(View.GONE);
                followedButton.setVisibility(View.GONE);
            } else {
                followButton.setVisibility(user.isFollowedByMe() ? View.GONE : View.VISIBLE);
                followedButton.setVisibility(user.isFollowedByMe() ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        protected void onLoad() {
            setOnClickListener(followButton, v -> onFollowClick(v));
            setOnClickListener(followedButton, v -> onUnfollowClick(v));
            setOnClickListener(R.id.layout_following, v -> onFollowingListClick(v));
            setOnClickListener(R.id.layout_follower, v -> onFollowerListClick(v));
            addObserver("NOTIFICATION_USER_DATA_CHANGED", (observable, o) -> onUserDataChanged(observable, o));

            // Fills the views once from the user passed in; later updates come through the
            // observer.
            refreshViews();
        }
    }

    // Refreshes the adapter when one of its folders was changed elsewhere
    public static Observer createFolderObserver(ESRecyclerView.Adapter adapter) {
        return (observable, o) -> {
            // Offers the changed folder to each FavoriteFolder item through assign, skipping other
            // item types, and notifies the adapter once if any assign returned true.
            PictureData.FavoriteFolder folder = (PictureData.FavoriteFolder) o;
            boolean changed = false;
            for (Object object : adapter.getItems()) {
                if (!(object instanceof PictureData.FavoriteFolder))
                    continue;
                PictureData.FavoriteFolder otherFolder = (PictureData.FavoriteFolder) object;
                if (otherFolder.assign(folder))
                    changed = true;
            }
            if (changed) {
                adapter.notifyDataSetChanged();
            }
        };
    }
}
