/*
 * Shows one favorites folder as an image list and hides entries whose favorite no longer belongs
 * there, with an empty-state tip when nothing is left. An observer on the favorite-changed
 * notification records each URL that has left the folder in changedIds, and drops it again if it
 * comes back. commitChanges adds the URLs of the selected items. refreshEmptyTip removes every
 * recorded id from the list, clears the set and then shows or hides the tip. Each loaded page is
 * first filtered by SearchImageDataSource.removeByContentRules. The tip is refreshed after every
 * successful load and, once the first page has arrived, on resume.
 */
package com.obvito.pics.favorite;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bstoneinfo.pics.R;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.pics.data.PictureItem;
import com.obvito.pics.imagelist.ImageListFrame;
import com.obvito.pics.imagelist.SearchImageDataSource;

import java.util.HashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class FavoriteList extends ImageListFrame {

    /**
     * URLs waiting to be removed from the displayed list; a set, so repeated notifications for one
     * URL do not pile up.
     */
    private final Set<String> changedIds = new HashSet<>();
    private View emptyTipView;
    private boolean firstPageLoaded = false;
    final String tableName = "Favorite";

    public FavoriteList(Context context, String folderId) {
        super(context, true, 6, "");
        ESApplicationHelper.defaultNotificationCenter.addObserver(this, tableName + "_FAVORITE_CHANGED", new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                FavoriteDatabase db = new FavoriteDatabase();
                // The notification argument must be the picture's URL string; any other type fails
                // this cast.
                String url = (String) arg;
                boolean inFolder = db.isFavoriteInFolder(tableName, folderId, url);
                if (inFolder) {
                    changedIds.remove(url);
                } else {
                    changedIds.add(url);
                }
                // While the frame is not started, changes are only recorded and are applied at the
                // next refresh.
                if (isStart()) {
                    refreshEmptyTip();
                }
            }
        });
        setDataSource(new FavoriteDataSource(FavoriteDatabase.class, folderId) {
            @Override
            public void notifySuccess(List<PictureItem> data, boolean last) {
                SearchImageDataSource.removeByContentRules(data);
                super.notifySuccess(data, last);
            }
        });
    }

    public void deleteAll() {
        FavoriteDatabase db = new FavoriteDatabase();
        // Walks the selection backwards, so removing index i never shifts the entries still to be
        // visited.
        for (int i = selectedItems.size() - 1; i >= 0; --i) {
            db.removeFavorite(tableName, selectedItems.get(i));
            selectedItems.remove(i);
        }
    }

    /**
     * Returns the frame's own list, so a caller that changes it also changes the selection.
     */
    public List<PictureItem> getSelectedItems() {
        return selectedItems;
    }

    public void commitChanges() {
        for (PictureItem pictureItem : selectedItems) {
            changedIds.add(pictureItem.getUrlPath());
        }
        refreshEmptyTip();
        selectedItems.clear();
    }

    protected void refreshEmptyTip() {
        // Removal happens before the tip check, so isItemsEmpty sees the list after these ids are
        // gone.
        removeByIds(changedIds);
        changedIds.clear();
        emptyTipView = refreshEmptyTip(this, emptyTipView, R.drawable.empty_icon_favorite, R.string.no_favorite_tip);
    }

    /**
     * Shows or hides a frame's empty tip with the given icon and text; returns the tip now shown, or null.
     */
    static View refreshEmptyTip(ImageListFrame frame, View emptyTipView, int iconId, int textId) {
        if (frame.isItemsEmpty()) {
            // A tip is inflated only when none is shown, so repeated calls while the list is empty
            // do not stack views.
            if (emptyTipView == null) {
                emptyTipView = LayoutInflater.from(frame.getContext()).inflate(R.layout.no_favorite_tip, null);
                ImageView icon = (ImageView) emptyTipView.findViewById(R.id.iv_icon);
                TextView textView = (TextView) emptyTipView.findViewById(R.id.textView);
                icon.setBackgroundResource(iconId);
                textView.setText(textId);
                frame.getRootView().addView(emptyTipView);
            }
        } else if (emptyTipView != null) {
            frame.getRootView().removeView(emptyTipView);
            // Cleared so that the next empty state inflates and attaches a fresh tip.
            emptyTipView = null;
        }
        return emptyTipView;
    }

    @Override
    public void onLoadSuccess(List<PictureItem> data, boolean last) {
        super.onLoadSuccess(data, last);
        // Set before the refresh so that onResume refreshes only after real data has arrived, and
        // does not show the tip for a list that is empty only because nothing has loaded yet.
        firstPageLoaded = true;
        refreshEmptyTip();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (firstPageLoaded) {
            refreshEmptyTip();
        }
    }
}
