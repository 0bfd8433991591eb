/*
 * Shows one stored list, chosen by table name, and overlays an empty-state tip while the list has
 * no items. The tip is rechecked after each loaded page and on every update or removal reported by
 * the SearchHistory store of the same table. Each recheck ends in the onListChanged hook, which is
 * empty here so that subclasses can override it.
 */
package com.obvito.pics.search;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bstoneinfo.pics.R;
import com.obvito.lib.ui.cell.ESCell;

import java.util.List;

public class FavoriteListFrame extends SearchListFrame {
    private View emptyView;
    private SearchHistory favoriteStore;

    public FavoriteListFrame(Context context, String tableName) {
        super(context, tableName);

        favoriteStore = new SearchHistory(tableName);
        favoriteStore.setListener(new SearchHistory.HistoryListener() {
            @Override
            public void onRecordsUpdated(List<SearchItem> items) {
                refreshEmptyView();
            }

            @Override
            public void onRecordsRemoved(List<String> keys) {
                refreshEmptyView();
            }
        });
    }

    private void refreshEmptyView() {
        // Only section 0 is checked. The tip is inflated once and kept in emptyView, so repeated
        // empty checks do not stack copies.
        if (adapter.isEmpty(0)) {
            if (emptyView == null) {
                emptyView = LayoutInflater.from(getContext()).inflate(R.layout.no_favorite_tip, null);
                ImageView imageView = (ImageView) emptyView.findViewById(R.id.iv_icon);
                TextView textView = (TextView) emptyView.findViewById(R.id.textView);
                // Only Follow and Recent get their own icon and text; other tables keep what the
                // layout defines.
                if (TextUtils.equals(tableName, "Follow")) {
                    imageView.setBackgroundResource(R.drawable.empty_icon_follow);
                    textView.setText(R.string.no_follow_tip);
                } else if (TextUtils.equals(tableName, "Recent")) {
                    imageView.setBackgroundResource(R.drawable.empty_icon_recent);
                    textView.setText(R.string.no_recent_tip);
                }
                getRootView().addView(emptyView);
            }
        } else {
            if (emptyView != null) {
                getRootView().removeView(emptyView);
                emptyView = null;
            }
        }
        // Runs on both branches, so an override sees every recheck, whether the list is empty or
        // not.
        onListChanged();
    }

    public void clear() {
        favoriteStore.clearAll();
        adapter.clear();
        refreshEmptyView();
    }

    @Override
    public void destroy() {
        // Drops the store listener first so no notification reaches refreshEmptyView after
        // teardown.
        favoriteStore.release();
        super.destroy();
    }

    protected void onListChanged() {}

    @Override
    protected void onPageLoaded(List<SearchItem> allItems) {
        super.onPageLoaded(allItems);
        refreshEmptyView();
    }

    @Override
    protected Class<? extends ESCell> getCellClass() {
        return FavoriteCell.class;
    }

}
