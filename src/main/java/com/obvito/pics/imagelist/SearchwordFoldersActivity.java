/*
 * Lists favorite folders related to a search word, page by page, using a cursor returned by
 * PictureApi. The recycler panel's loadData fetches the first page and a child load panel appends
 * later pages; both read and update the shared nextCursor field. Each row is a
 * FolderItemViewHolder that highlights the word in the folder name and shows up to four preview
 * images. Its thumb-up toggles at once and is flipped back when the request returns null. Thumb-up
 * changes are posted as FAVORITE_FOLDER_CHANGED, which the panel observes once loaded.
 */
package com.obvito.pics.imagelist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.bstoneinfo.pics.R;
import com.obvito.lib.activity.ESPanelActivity;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.panel.ESCaptionPanel;
import com.obvito.lib.panel.ESDataLoadPanel;
import com.obvito.lib.panel.ESRecyclerPanel;
import com.obvito.lib.utils.ESUtils;
import com.obvito.lib.view.ESImageView;
import com.obvito.lib.view.ESRecyclerView;
import com.obvito.pics.data.PictureApi;
import com.obvito.pics.data.PictureData;
import com.obvito.pics.favorite.FavoriteImageListActivity;
import com.obvito.pics.profile.UserProfileActivity;

import ads.ui.ImageLoader;
import app.util.TextFormatUtils;

public class SearchwordFoldersActivity extends ESPanelActivity {
    private static final String EXTRA_SEARCH_WORD = "EXTRA_SEARCH_WORD";
    public static void start(Context context, String searchWord) {
        Intent intent = new Intent(context, SearchwordFoldersActivity.class);
        intent.putExtra(EXTRA_SEARCH_WORD, searchWord);
        context.startActivity(intent);
    }
    private String searchWord;
    private ESRecyclerPanel<PictureData.FavoriteFolder> folderPanel;
    /**
     * Cursor for the next page. It starts at 0, and any value of 0 or below from the server means
     * there are no more folders.
     */
    private long nextCursor;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        searchWord = getIntent().getStringExtra(EXTRA_SEARCH_WORD);
        // With no search word nothing is built and no main panel is set, leaving the activity
        // empty.
        if (TextUtils.isEmpty(searchWord)) {
            return;
        }

        this.folderPanel = new ESRecyclerPanel<PictureData.FavoriteFolder>(this) {

            @Override
            protected Result<PictureData.FavoriteFolder> loadData() {
                Result<PictureData.FavoriteFolder> result = new Result<>();
                PictureData.SearchwordRelatedFolders related = PictureApi.loadSearchwordFolders(searchWord, nextCursor);
                // A null response marks the load as failed; otherwise the cursor advances and a
                // non-positive cursor ends the list.
                result.isSuccess = null != related;
                if (result.isSuccess) {
                    nextCursor = related.next_cursor;
                    result.isDataEnd = nextCursor <= 0;
                    result.dataList = related.folders;
                }
                return result;
            }

            @Override
            protected void onLoad() {
                super.onLoad();
                // Subscribes the adapter's folder observer to the notification that
                // updateThumbUpState posts.
                addObserver("FAVORITE_FOLDER_CHANGED", UserProfileActivity.createFolderObserver(getAdapter()));
            }

        };
        folderPanel.getAdapter().addDefaultViewHolderCreator(parent -> createViewHolder(parent));
        // Child panel that fetches the page at the current cursor and appends it; load-more is
        // enabled again only while the returned cursor stays positive.
        ESDataLoadPanel<PictureData.SearchwordRelatedFolders> loadmorePanel = new ESDataLoadPanel<PictureData.SearchwordRelatedFolders>(this) {
            @Override
            protected void onDataReady(PictureData.SearchwordRelatedFolders data) {
                dismiss();
                folderPanel.getAdapter().append(data.folders);
                nextCursor = data.next_cursor;
                if (nextCursor > 0) {
                    folderPanel.enableLoadmore();
                }
            }

            @Override
            protected PictureData.SearchwordRelatedFolders fetchData() {
                return PictureApi.loadSearchwordFolders(searchWord, nextCursor);
            }
        };
        folderPanel.addChild(loadmorePanel);

        ESCaptionPanel mainPanel = new ESCaptionPanel(folderPanel);
        // The caption's %s is replaced literally rather than formatted, so any other format
        // characters in the string stay as they are.
        mainPanel.setCaption(getString(R.string.search_word_folders_caption).replace("%s", searchWord));
        setMainPanel(mainPanel);
    }

    private ESRecyclerView.ViewHolder createViewHolder(ViewGroup parent) {
        return new FolderItemViewHolder(parent, searchWord, folderPanel.getAdapter(), "WordRelated");
    }

    /**
     * Row holder for one folder; the source string is passed on to FavoriteImageListActivity when
     * the folder is opened.
     */
    public static class FolderItemViewHolder extends ESRecyclerView.ViewHolder<PictureData.FavoriteFolder>{
        private ESImageView[] imageViews;
        private final TextView nameView;
        private final TextView userInfoView;
        private final TextView viewAllView;
        private final TextView thumbCountView;
        private final int thumbnailSize;
        private final String highlightOpenTag;
        private AppCompatImageView thumbIcon;
        private final String searchWord;
        private final ESRecyclerView.Adapter adapter;
        private final String source;

        public FolderItemViewHolder(@NonNull ViewGroup parent, String searchWord, ESRecyclerView.Adapter adapter, String source) {
            super(parent, R.layout.searchword_related_folder_item);
            this.adapter = adapter;
            this.searchWord = searchWord;
            int color = getContext().getResources().getColor(com.obvito.lib.R.color.design_main_color);
            String s = Integer.toHexString(color);
            // The highlight colour keeps only the last six hex digits, dropping the alpha byte: a
            // colour of 0xFF3366CC gives "ff3366cc" and the tag <font color = '#3366cc'>.
            highlightOpenTag = "<font color = '#" + s.substring(s.length() - 6) + "'>";
            nameView = itemView.findViewById(R.id.tv_name);
            userInfoView = itemView.findViewById(R.id.tv_user_info);
            viewAllView = itemView.findViewById(R.id.tv_view_all);
            thumbCountView = itemView.findViewById(R.id.tv_thumb);
            thumbIcon = findViewById(R.id.iv_thumb);
            // Four thumbnails share the screen width less ESUtils.dip2px(44): if that gives 132 on
            // a 1080-pixel-wide screen, each thumb is (1080 - 132) / 4 = 237 pixels square.
            thumbnailSize = (getContext().getResources().getDisplayMetrics().widthPixels - ESUtils.dip2px(44.0F)) / 4;
            this.source = source;
        }

        @Override
        protected void bind(int position, PictureData.FavoriteFolder folder) {
            // Tapping the name, the owner line or any preview image opens the folder.
            View.OnClickListener onClickListener = view -> openFolder(folder, view);
            ESUtils.setOnClickListener(nameView, onClickListener);
            ESUtils.setOnClickListener(userInfoView, onClickListener);
            if (TextUtils.isEmpty(searchWord)) {
                nameView.setText(folder.name);
            } else {
                // Every case-sensitive occurrence of the word is wrapped in the font tag, the rest
                // of the name is escaped, and the result is parsed as HTML.
                nameView.setText(Html.fromHtml(TextFormatUtils.highlight(folder.name, searchWord, highlightOpenTag)));
            }
            userInfoView.setText(getContext().getString(R.string.search_word_folders_creator).replace("%s", folder.owner.getNickName()));
            viewAllView.setText(getContext().getString(R.string.search_word_folders_view_all).replace("%s", String.valueOf(folder.total_pictures)));

            // The count and icon use the main colour when the folder is thumbed up and the third
            // text colour otherwise; a tap on either runs the same toggle.
            int color = getContext().getResources().getColor(folder.is_thumbup ? com.obvito.lib.R.color.design_main_color : com.obvito.lib.R.color.design_third_text);
            thumbCountView.setText(String.valueOf(folder.thumbup_sum));
            thumbCountView.setTextColor(color);
            thumbIcon.setColorFilter(color);
            View.OnClickListener thumbupClick = view -> toggleThumbUp(folder, view);
            thumbCountView.setOnClickListener(thumbupClick);
            thumbIcon.setOnClickListener(thumbupClick);

            // The view lookups and sizing run only on the first bind; later binds of this holder
            // reuse the stored image views.
            if (imageViews == null) {
                imageViews = new ESImageView[4];
                int[] imageResIds = new int[]{R.id.image1, R.id.image2, R.id.image3, R.id.image4, R.id.layout_view_all};
                // All five cells, including the view-all cell, get the square thumbnail size, but
                // only the first four are kept as image views.
                for (int index = 0, pictureIndex = 0; index < 5; index++, pictureIndex++) {
                    View imageView = itemView.findViewById(imageResIds[index]);
                    ViewGroup.LayoutParams params = imageView.getLayoutParams();
                    params.width = params.height = thumbnailSize;
                    imageView.setLayoutParams(params);
                    // pictureIndex = 4对应着 "查看所有图片"的位置
                    if (pictureIndex < 4) {
                        imageViews[pictureIndex] = (ESImageView) imageView;
                    }
                }
            }
            // Slots beyond the folder's preview count are cleared with a null remote image, so a
            // reused holder does not keep another folder's pictures.
            for (int index = 0; index < 4; index++) {
                if (index < folder.preview_images.size()) {
                    new ImageLoader(imageViews[index],
                                    folder.preview_images.get(index).attrs.thumb_url,
                                    folder.preview_images.get(index).attrs.url).load();
                } else {
                    imageViews[index].setImageRemote(null);
                }
                ESUtils.setOnClickListener(imageViews[index], onClickListener);
            }
        }

        private void openFolder(PictureData.FavoriteFolder folder, View view) {
            FavoriteImageListActivity.launch(getContext(), folder, true, source);
        }

        /**
         * The state flips before the request is sent, and the new state is what is sent; the
         * analytics event is logged only when turning the thumb-up on.
         */
        private void toggleThumbUp(PictureData.FavoriteFolder folder, View view) {
            updateThumbUpState(folder);
            if(folder.is_thumbup) {
                ESEventAnalyses.event("FolderThumbUp", "from", "WordRelated");
            }
            PictureApi.thumbupFolder(folder.folder_id, folder.is_thumbup, result -> onThumbUpResult(folder, result));
        }

        private void onThumbUpResult(PictureData.FavoriteFolder folder, PictureApi.ThumbupResult result) {
            // A null result is taken as failure and the flip is applied again, undoing it: not
            // thumbed with 10 becomes thumbed with 11, then goes back to 10.
            if (result == null) {
                updateThumbUpState(folder);
            }
        }

        /**
         * Flips the thumb-up flag and moves the count one step the matching way, then refreshes
         * the whole adapter and posts FAVORITE_FOLDER_CHANGED on the main thread with the folder.
         */
        private void updateThumbUpState(PictureData.FavoriteFolder folder) {
            boolean isThumupUp = folder.is_thumbup;
            int thumbCount = folder.thumbup_sum;
            if(isThumupUp) {
                thumbCount--;
            } else {
                thumbCount++;
            }

            folder.thumbup_sum = thumbCount;
            folder.thumbup_sum = thumbCount;
            folder.is_thumbup = !isThumupUp;
            adapter.notifyDataSetChanged();
            ESApplicationHelper.defaultNotificationCenter.notifyOnMainThread("FAVORITE_FOLDER_CHANGED", folder);
        }
    }

}
