/*
 * Shows the favorite folders that contain a given picture, loaded page by page from PictureApi.
 * The first page comes from an ESDataLoadPanel child, which appends it to the recycler panel and
 * turns on load-more only if the server returns a positive next cursor. Later pages come from the
 * recycler panel's loadData. Both paths read and advance the same nextCursor field, so the first
 * request uses the field's default of zero.
 */
package com.obvito.pics.favorite;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.bstoneinfo.pics.R;
import com.obvito.lib.activity.ESPanelActivity;
import com.obvito.lib.panel.ESCaptionPanel;
import com.obvito.lib.panel.ESDataLoadPanel;
import com.obvito.lib.panel.ESRecyclerPanel;
import com.obvito.pics.data.PictureApi;
import com.obvito.pics.data.PictureData;
import com.obvito.pics.imagelist.SearchwordFoldersActivity;
import com.obvito.pics.profile.UserProfileActivity;

public class PictureFavFolderListActivity extends ESPanelActivity {
    // Paging cursor; a value of zero or less means there is no further page.
    private long nextCursor;

    /**
     * Static launcher that passes the picture key under "EXTRA_PIC_KEY", the same name onCreate
     * uses to read it back.
     */
    public static void start(Context activity, String picKey) {
        Intent intent = new Intent(activity, PictureFavFolderListActivity.class);
        intent.putExtra("EXTRA_PIC_KEY", picKey);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String picKey = getIntent().getStringExtra("EXTRA_PIC_KEY");

        final ESRecyclerPanel folderPanel = new ESRecyclerPanel(this) {
            @Override
            protected Result<PictureData.FavoriteFolder> loadData() {
                Result<PictureData.FavoriteFolder> result = new Result<>();
                // A null response marks the page as failed and leaves nextCursor unchanged, so a
                // retry asks for the same page. For example, a response with next_cursor 0 ends
                // paging through isDataEnd, while a next_cursor of 40 keeps paging open and is
                // sent with the next call.
                PictureData.FavoriteFolderList folderList = PictureApi.loadFavoriteFolders(picKey, nextCursor);
                result.isSuccess = (folderList != null);
                if (result.isSuccess) {
                    nextCursor = folderList.next_cursor;
                    result.isDataEnd = nextCursor <= 0;
                    result.dataList = folderList.folders;
                }
                return result;
            }

            @Override
            protected void onLoad() {
                super.onLoad();
                // The observer is registered when the panel loads, so "FAVORITE_FOLDER_CHANGED"
                // notifications reach an observer built around this panel's adapter.
                addObserver("FAVORITE_FOLDER_CHANGED", UserProfileActivity.createFolderObserver(getAdapter()));
            }
        };
        folderPanel.getAdapter().addDefaultViewHolderCreator(parent -> new SearchwordFoldersActivity.FolderItemViewHolder(parent, "", folderPanel.getAdapter(), "PicFav"));

        folderPanel.addChild(new ESDataLoadPanel<PictureData.FavoriteFolderList>(this) {
            @Override
            protected PictureData.FavoriteFolderList fetchData() {
                return PictureApi.loadFavoriteFolders(picKey, nextCursor);
            }

            @Override
            protected void onDataReady(PictureData.FavoriteFolderList data) {
                // The loading panel is dismissed before the first page is appended to the recycler
                // adapter.
                dismiss();
                folderPanel.getAdapter().append(data.folders);
                nextCursor = data.next_cursor;
                if (nextCursor > 0) {
                    folderPanel.enableLoadmore();
                }
            }
        });

        // The caption panel wraps the recycler panel and becomes the activity's main panel.
        ESCaptionPanel captionPanel = new ESCaptionPanel(folderPanel);
        captionPanel.setCaption(R.string.picture_fav_folder_list_caption);
        this.setMainPanel(captionPanel);
    }
}
