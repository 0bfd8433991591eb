/*
 * Base list screen for one search history table: it shows SearchItem rows loaded through a
 * SearchDataSource, newest first, and keeps them current from SearchHistory listener callbacks.
 * Subclasses supply the cell class, and ad items use SearchAdCell instead. A native ad header is
 * added or removed on resume and whenever the ad-free notification fires. The syncer is released
 * in destroy.
 */
package com.obvito.pics.search;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.ViewGroup;

import com.obvito.lib.ad.ESAdObject;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.ui.cell.ESCell;
import com.obvito.lib.ui.frame.ESFrame;
import com.obvito.lib.ui.listview.ESCellListAdapter;
import com.obvito.lib.utils.ESUtils;
import com.obvito.pics.main.ListFrame;
import com.obvito.pics.profile.NativeAdFrame;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public abstract class SearchListFrame extends ListFrame<SearchItem> {

    protected final SearchHistory syncer;
    protected final String tableName;
    protected abstract Class<? extends ESCell> getCellClass();

    public SearchListFrame(Context context, String tableName) {
        super(context);
        this.tableName = tableName;
        syncer = new SearchHistory(tableName);
        // SearchDataSource leaves row reading to a subclass, so this anonymous one builds each
        // item from its cursor row.
        setDataSource(new SearchDataSource(tableName) {
            @Override
            protected SearchItem readItem(Cursor c) {
                return new SearchItem(c);
            }
        });
    }

    @Override
    public void destroy() {
        syncer.release();
        super.destroy();
    }

    @Override
    protected ESCellListAdapter<SearchItem> createAdapter() {
        return new ESCellListAdapter<SearchItem>(this) {
            @Override
            protected Class<? extends ESCell> getCellClass(int section, int row) {
                SearchItem item = SearchListFrame.this.adapter.getItem(section, row);
                if (item instanceof SearchAdItem) {
                    return SearchAdCell.class;
                }
                return SearchListFrame.this.getCellClass();
            }
        };
    }

    @Override
    protected void onPageLoaded(List<SearchItem> items) {
        super.onPageLoaded(items);
        // The sort runs on the same list after super.onPageLoaded returns; the page then goes to
        // the top of section 0, ahead of rows already shown.
        Collections.sort(items, createComparator());
        adapter.addAll(0, items);
    }

    private Comparator<SearchItem> createComparator() {
        // Sorts by updateTime, highest first, so times 300 and 200 put 300 on top; equal times
        // return 0.
        return new Comparator<SearchItem>() {
            @Override
            public int compare(SearchItem lhs, SearchItem rhs) {
                if (lhs.updateTime > rhs.updateTime) {
                    return -1;
                } else if (lhs.updateTime < rhs.updateTime) {
                    return 1;
                } else {
                    return 0;
                }
            }
        };
    }

    @Override
    protected void onLoad() {
        super.onLoad();
        syncer.setListener(new SearchHistory.HistoryListener() {
            @Override
            public void onRecordsUpdated(List<SearchItem> updated) {
                // Each updated item replaces the row with the same searchWord, or is appended to
                // section 0 when there is none; the section is re-sorted afterwards, so where the
                // append lands does not matter.
                for (SearchItem newItem : updated) {
                    int itemCount = adapter.getItemCount(0);
                    int newInsertIndex = 0;
                    for (newInsertIndex = 0; newInsertIndex < itemCount; newInsertIndex++) {
                        SearchItem existItem = adapter.getItem(0, newInsertIndex);
                        if (TextUtils.equals(newItem.searchWord, existItem.searchWord)) {
                            adapter.setItem(0, newInsertIndex, newItem);
                            break;
                        }
                    }
                    if (newInsertIndex == itemCount) {
                        adapter.add(0, newItem);
                    }
                }
                adapter.sort(0, createComparator());
            }

            @Override
            public void onRecordsRemoved(List<String> items) {
                // Removes every row whose word is in the list. The index steps back after a
                // removal, so the row shifted into that place is checked too.
                for (int i = 0; i < adapter.getItemCount(0); i++) {
                    SearchItem item = adapter.getItem(0, i);
                    if (items.contains(item.searchWord)) {
                        // For example, with rows [a, b, c] and a and b removed: i=0 removes a and
                        // steps back, i=0 again removes b, and c stays.
                        adapter.remove(0, i);
                        i--;
                    }
                }
            }
        });
        // The observer is registered in onLoad, so ad-free changes re-run refreshAdView while the
        // frame is loaded.
        ESApplicationHelper.defaultNotificationCenter.addObserver(this, "UserRewardsManager.NOTIFICATION_AD_FREE_CHANGED", new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                refreshAdView();
            }
        });
    }

    private ESFrame adFrame;
    /**
     * Can be called repeatedly. When native_main ads are enabled it builds the header once and
     * keeps it; when they are disabled it removes any header. The local NativeAdFrame shadows the
     * field and goes inside the container view of the field's frame, at the screen width minus 32
     * dp.
     */
    private void refreshAdView() {
        if (ESAdObject.isAdEnable("native_main")) {
            if (adFrame == null) {
                adFrame = new ESFrame(getContext(), com.bstoneinfo.pics.R.layout.search_ad_container);
                NativeAdFrame adFrame = new NativeAdFrame(getContext(), com.bstoneinfo.pics.R.layout.profile_ad, "profile");
                adFrame.setAdWidth(getContext().getResources().getDisplayMetrics().widthPixels - ESUtils.dip2px(32));
                addChild(adFrame, (ViewGroup) this.adFrame.findViewById(com.bstoneinfo.pics.R.id.ad_container));
                listView.addHeaderView(this.adFrame.getRootView());
                addChildHierarchically(this.adFrame);
            }
        } else {
            if (adFrame != null) {
                listView.removeHeaderView(adFrame.getRootView());
                removeChild(adFrame);
                adFrame = null;
            }
        }
    }

    @Override
    protected void onResume() {
        refreshAdView();
    }
}
