/*
 * Adapts the search history tables to PicSyncDataSource: the constructor maps the table to its
 * action, server arrays are parsed by merging them into SearchHistoryDb, and only the follow
 * action goes on to server pages.
 */
package com.obvito.pics.search;

import android.database.Cursor;
import android.text.TextUtils;

import app.pic.sync.PicSyncDataSource;

import java.util.List;

import org.json.JSONArray;

public class SearchDataSource extends PicSyncDataSource<SearchItem> {

    public SearchDataSource(String table) {
        super(SearchHistoryDb.class, "search", table, SearchHistoryDb.tableToAction(table));
    }

    @Override
    protected boolean hasServerPages() {
        // Only the Follow table goes on to server pages.
        return TextUtils.equals(action, "follow");
    }

    @Override
    protected List<SearchItem> parseItems(JSONArray array) {
        SearchHistoryDb helper = new SearchHistoryDb();
        return helper.syncFromServer(array, false);
    }

    @Override
    protected SearchItem readItem(Cursor c) {
        throw new AbstractMethodError();
    }
}
