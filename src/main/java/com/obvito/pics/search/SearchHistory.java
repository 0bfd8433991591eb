/*
 * Binds one history table name to SearchHistoryDb writes and to change notifications. Writes go
 * straight to the database. A listener set through setListener is registered with the app-wide
 * notification center under the table name plus -SEARCH_UPDATE_NOTIFICATION and
 * -SEARCH_REMOVE_NOTIFICATION. Calling release, or setting the listener to null, removes those
 * observers.
 */
package com.obvito.pics.search;

import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.app.ESNotificationCenter;
import com.obvito.pics.data.PictureItem;

import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class SearchHistory {
    private SearchHistoryDb database = new SearchHistoryDb();
    private HistoryListener listener;

    public interface HistoryListener {
        void onRecordsUpdated(List<SearchItem> items);
        void onRecordsRemoved(List<String> keys);
    }

    private final String tableName;

    public SearchHistory(String tableName) {
        this.tableName = tableName;
    }

    public void release() {
        setListener(null);
    }

    public boolean containsRecord(String keyword) {
        return database.hasActiveWord(tableName, keyword);
    }


    public void clearAll() {
        database.markTableDeleted(tableName);
    }

    public void removeRecord(String key) {
        database.markWordDeleted(tableName, key);
    }

    public void addRecord(String searchWord, String searchKey, List<PictureItem> pics, long tm) {
        database.saveSearchResult(tableName, searchWord, searchKey, pics, tm);

    }

    public void setListener(HistoryListener listener) {
        // Both observers are keyed by this instance, so removeObservers drops both of them.
        this.listener = listener;
        if (listener == null) {
            ESApplicationHelper.defaultNotificationCenter.removeObservers(this);
        } else {
            ESNotificationCenter notificationCenter = ESApplicationHelper.defaultNotificationCenter;
            notificationCenter.addObserver(this, tableName + "-SEARCH_UPDATE_NOTIFICATION", new Observer() {
                @Override
                public void update(Observable o, Object data) {
                    // The posted object is cast unchecked, so update notifications must carry
                    // List<SearchItem> and remove notifications List<String>, or a
                    // ClassCastException follows.
                    List<SearchItem> items = (List<SearchItem>) data;
                    // Calls whichever listener the field holds at delivery time.
                    SearchHistory.this.listener.onRecordsUpdated(items);
                }
            });
            notificationCenter.addObserver(this, tableName + "-SEARCH_REMOVE_NOTIFICATION", new Observer() {
                @Override
                public void update(Observable o, Object data) {
                    List<String> keys = (List<String>) data;
                    SearchHistory.this.listener.onRecordsRemoved(keys);
                }
            });
        }
    }
}
