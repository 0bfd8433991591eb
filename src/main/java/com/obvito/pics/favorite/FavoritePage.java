package com.obvito.pics.favorite;

import android.content.Context;
import android.database.Cursor;
import android.view.View;

import com.bstoneinfo.pics.R;
import com.obvito.lib.data.ESSqliteDataSource;
import com.obvito.pics.data.PictureItem;
import com.obvito.pics.imagelist.ImageListFrame;

import java.util.ArrayList;
import java.util.List;

/**
 * The pictures of one table of the favourite database, newest first, with a tip while it is empty.
 * In history mode the tip is the recent one, since the table holds what was saved, shared or set
 * as wallpaper.
 */
public class FavoritePage extends ImageListFrame {
    private boolean historyMode = false;
    private View emptyTipView;

    public FavoritePage(Context context, String tableName) {
        super(context, true, 6, "");
        // The table name comes from the database's own list of tables, never from input.
        setDataSource(new ESSqliteDataSource<PictureItem>(FavoriteDatabase.class, "select * from " + tableName + " where deleted=0 order by updateTime desc", 48) {
            @Override
            protected PictureItem readItem(Cursor cursor) {
                PictureItem pictureItem = new PictureItem();
                pictureItem.readCursor(cursor);
                return pictureItem;
            }
        });
    }

    public void setHistoryMode(boolean historyMode) {
        this.historyMode = historyMode;
    }

    /**
     * Rows a subclass shows above the pictures; positions into the pictures skip them.
     */
    protected int getHeaderCount() {
        return 0;
    }

    @Override
    public int getRecyclerPosition(int absPosition) {
        int position = super.getRecyclerPosition(absPosition);
        return position < 0 ? position : position + getHeaderCount();
    }

    /**
     * Empties the shown list only; the caller has already marked the rows deleted.
     */
    public void clear() {
        updateItems(null, new ArrayList<>(items));
        refreshEmptyTip();
    }

    private void refreshEmptyTip() {
        emptyTipView = FavoriteList.refreshEmptyTip(this, emptyTipView, historyMode ? R.drawable.empty_icon_recent : R.drawable.empty_icon_favorite,
                historyMode ? R.string.no_recent_tip : R.string.no_favorite_tip);
    }

    @Override
    public void onLoadSuccess(List<PictureItem> data, boolean last) {
        super.onLoadSuccess(data, last);
        refreshEmptyTip();
    }
}
