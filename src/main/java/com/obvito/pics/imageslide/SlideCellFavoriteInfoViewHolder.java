/*
 * Binds a recycler cell showing how many users favorited a picture with overlapping avatar
 * previews, and in the second style also the folder count with overlapping folder thumbnails. The
 * folder holder calls the shared base bind first and then fills its own row. Tapping the users or
 * folders area logs an event with the slide frame's source and opens the matching list activity
 * for the picture key.
 */
package com.obvito.pics.imageslide;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import ads.ui.ImageLoader;

import com.bstoneinfo.pics.R;
import com.obvito.lib.activity.SubLevelActivityManager;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.utils.ESUtils;
import com.obvito.lib.view.ESImageView;
import com.obvito.lib.view.ESRecyclerView;
import com.obvito.pics.data.ImageInfo;
import com.obvito.pics.data.PictureData;
import com.obvito.pics.favorite.PictureFavFolderListActivity;
import com.obvito.pics.favorite.PictureFavUserListActivity;

/**
 * 图片收藏信息：显示收藏用户数量和头像，样式2另显示收藏夹预览
 */
public abstract class SlideCellFavoriteInfoViewHolder<T extends SlideCellFavoriteInfoViewHolder.FavoriteInfo> extends ESRecyclerView.ViewHolder<T> {

    /**
     * Read for its source value when logging click events.
     */
    protected final ImageSlideFrame slideFrame;
    private final RelativeLayout usersLayout;
    private final TextView userInfoText;

    public SlideCellFavoriteInfoViewHolder(ImageSlideFrame slideFrame, @NonNull ViewGroup parent, int layoutId) {
        super(parent, layoutId);
        this.slideFrame = slideFrame;
        userInfoText = itemView.findViewById(R.id.tv_user_info);
        usersLayout = itemView.findViewById(R.id.layout_users);
    }

    /**
     * The sub-level manager is started before the user list is launched.
     */
    private void onUserClick(FavoriteInfo item, View view) {
        ESEventAnalyses.event("PicFavUserClick", "source", slideFrame.source);
        SubLevelActivityManager.getInstance().start();
        PictureFavUserListActivity.start(getContext(), item.picKey);
    }

    @Override
    protected void bind(int position, T item) {
        // The count is spliced in by replacing "%d" in the resource string rather than by
        // formatting.
        userInfoText.setText(getContext().getString(R.string.image_slide_cell_favorite_users_count).replace("%d", String.valueOf(item.userData.total_users)));
        // Draws at most five portraits, from the highest index down to 0, so index 0 is added last
        // and sits on top. Example: three portraits give size 2, drawn at left margins 40, 20 and
        // 0 dp; an empty list gives -1 and draws nothing.
        int size = Math.min(4, item.userData.preview_portraits.size() - 1);
        // Cleared first because recycled holders are bound again.
        usersLayout.removeAllViews();
        for (int i = size; i >= 0; i--) {
            String portrait = item.userData.preview_portraits.get(i);
            View userLayout = LayoutInflater.from(getContext()).inflate(R.layout.photo_browse_cell_favorite_info_user, null);
            ESImageView portraitView = userLayout.findViewById(R.id.iv_portrait);
            // An empty portrait URL falls back to the anonymous avatar.
            if (TextUtils.isEmpty(portrait)) {
                portraitView.setImageResource(R.drawable.anonymous);
            } else {
                portraitView.setImageRemote(portrait);
            }
            usersLayout.addView(userLayout);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) userLayout.getLayoutParams();
            // Set after addView, once the view inflated without a root has layout params from its
            // parent.
            params.leftMargin = i * ESUtils.dip2px(20);
        }
        // Set on every bind so the click uses the current item.
        ESUtils.setOnClickListener(itemView.findViewById(R.id.users_area), view -> {
            onUserClick(item, view);
        });
    }

    public static class UsersViewHolder extends SlideCellFavoriteInfoViewHolder<SlideCellFavoriteInfoViewHolder.FavoriteInfo> {

        public UsersViewHolder(ImageSlideFrame slideFrame, @NonNull ViewGroup parent) {
            super(slideFrame, parent, R.layout.photo_browse_cell_favorite_info1);
        }

    }

    public static class UsersAndFoldersViewHolder extends SlideCellFavoriteInfoViewHolder<SlideCellFavoriteInfoViewHolder.FolderFavoriteInfo> {

        private final RelativeLayout foldersLayout;
        private final TextView folderInfoText;

        public UsersAndFoldersViewHolder(ImageSlideFrame slideFrame, @NonNull ViewGroup parent) {
            super(slideFrame, parent, R.layout.photo_browse_cell_favorite_info2);
            folderInfoText = itemView.findViewById(R.id.tv_folder_info);
            foldersLayout = itemView.findViewById(R.id.layout_folders);
        }

        private void onFolderClick(FolderFavoriteInfo item, View view) {
            ESEventAnalyses.event("PicFavFolderClick", "source", slideFrame.source);
            SubLevelActivityManager.getInstance().start();
            PictureFavFolderListActivity.start(getContext(), item.picKey);
        }

        @Override
        protected void bind(int position, FolderFavoriteInfo item) {
            super.bind(position, item);

            folderInfoText.setText(getContext().getString(R.string.image_slide_cell_favorite_folders_count).replace("%d", String.valueOf(item.folderData.total_folders)));

            // Up to four folder thumbnails, offset 31 dp apart; e.g. two images give margins 31
            // and 0 dp.
            int size = Math.min(3, item.folderData.preview_images.size() - 1);
            foldersLayout.removeAllViews();
            for (int i = size; i >= 0; i--) {
                ImageInfo image = item.folderData.preview_images.get(i);
                View folderIcon = LayoutInflater.from(getContext()).inflate(R.layout.photo_browse_cell_favorite_info_folder, null);
                ESImageView folderImageView = folderIcon.findViewById(R.id.iv_folder);
                // A null image or null attributes fall back to setImageRemote with null.
                if (image != null && image.attrs != null) {
                    // Passes both the thumbnail URL and the full URL to the loader.
                    new ImageLoader(folderImageView, image.attrs.thumb_url, image.attrs.url).load();
                } else {
                    folderImageView.setImageRemote(null);
                }
                foldersLayout.addView(folderIcon);
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) folderIcon.getLayoutParams();
                params.leftMargin = i * ESUtils.dip2px(31);
            }
            ESUtils.setOnClickListener(itemView.findViewById(R.id.folders_area), view -> {
                onFolderClick(item, view);
            });
        }
    }

    /**
     * Cell data taken from a brief: the picture key and its user favorite summary.
     */
    public static class FavoriteInfo {
        public String picKey;
        public PictureData.PictureBriefUser userData;

        public FavoriteInfo(PictureData.PictureBrief data) {
            this.picKey = data.pic_key;
            this.userData = data.user_data;
        }
    }

    /**
     * Adds the folder summary used by the second style.
     */
    public static class FolderFavoriteInfo extends FavoriteInfo {
        private PictureData.PictureBriefFolder folderData;

        public FolderFavoriteInfo(PictureData.PictureBrief data) {
            super(data);
            this.userData = data.user_data;
            this.folderData = data.folder_data;
        }
    }
}
