/*
 * Keeps per-account search history in SQLite: three tables of the same shape (Search, Recent,
 * Follow) plus a one-column Recommended table. Rows are soft-deleted through a deleted flag and
 * carry an updtoServer flag. Local writes set updtoServer to 0 and may tell FollowDataSource that
 * the table is dirty, while rows merged from server records set it to 1. Table and action names
 * are paired by index across two arrays. Changes are posted to the main thread through the
 * notification center, under keys that start with a table name.
 */
package com.obvito.pics.search;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.obvito.lib.account.ESAccountManager;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.data.ESDBHelper;
import com.obvito.lib.utils.ESThread;
import com.obvito.lib.utils.ESUtils;
import com.obvito.pics.data.PictureItem;
import app.pic.sync.FollowDataSource;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchHistoryDb extends ESDBHelper {

    /**
     * These two arrays are parallel: index i pairs a table with its action, and tableToAction and
     * actionToTable both rely on that, so both arrays must keep the same order and length.
     */
    public static final String[] TABLE_NAMES = {"Search", "Recent", "Follow"};
    public static final String[] ACTION_NAMES = {"search", "recent", "follow"};

    public SearchHistoryDb() {
        // Version 6 is the schema onCreate builds; raising it needs a matching step in onUpgrade.
        this(ESAccountManager.sharedInstance.getAccountId(), 6);
    }

    public SearchHistoryDb(int version) {
        this(ESAccountManager.sharedInstance.getAccountId(), version);
    }

    public SearchHistoryDb(String userId) {
        this(userId, 6);
    }

    public SearchHistoryDb(String userId, int version) {
        // The name is "search", plus "_" and the user id when one is set, so user id 42 gives
        // search_42 and an empty or null id gives plain search, which gives each account its own
        // file.
        super("search" + ( TextUtils.isEmpty(userId) ? "" : ("_" + userId)), version);
    }

    @Override
    public void onCreate() {
        for (String table : TABLE_NAMES) {
            // Tables are built at version 6, so a fresh database already has the deleted and
            // updtoServer columns that the version 4 upgrade step would add.
            createSearchTable(table, 6);
        }
        createRecommendedTable();
    }

    @Override
    public void onUpgrade(int previousVersion, int newVersion) {
        // Each step runs when the upgrade crosses its version, in order: going from 1 to 6 runs
        // all five steps, and going from 3 to 6 runs only steps 4, 5 and 6.
        if (previousVersion < 2 && newVersion >= 2) {
            // Follow is made here without deleted and updtoServer, because the version 4 step adds
            // those columns to every table.
            createSearchTable("Follow", 2);
            // This drops Recommend, which is a different name from the Recommended table that
            // onCreate and the version 6 step create.
            execSQL("DROP TABLE Recommend");
        }
        if (previousVersion < 3 && newVersion >= 3) {
            createSearchTable("Recent", 3);
        }
        if (previousVersion < 4 && newVersion >= 4) {
            ArrayList<String> tables = new ArrayList<>(Arrays.asList(TABLE_NAMES));
            for (String table : tables) {
                execSQL(getAddColumnSQL(table, "deleted", "INTEGER "+" DEFAULT 0"));
                execSQL(getAddColumnSQL(table, "updtoServer", "INTEGER "+" DEFAULT 0"));
            }
        }
        if (previousVersion < 5 && newVersion >= 5) {
            ArrayList<String> tables = new ArrayList<>(Arrays.asList(TABLE_NAMES));
            for (String table : tables) {
                // Hard-deletes the soft-deleted rows, then sets updtoServer to 0 on every row left
                // in the table.
                delete(table, "deleted", "1");
                ContentValues values = new ContentValues();
                values.put("updtoServer", "0");
                update(table, values);
            }

        }
        if (previousVersion < 6 && newVersion >= 6) {
            createRecommendedTable();
        }
    }

    private void createRecommendedTable() {
        execSQL("CREATE TABLE IF NOT EXISTS Recommended (" +
                "searchWord TEXT PRIMARY KEY" +
                ")");
    }

    /**
     * searchWord is the primary key, so each table holds one row per word and insertOrReplace on
     * the same word overwrites it; a version of 4 or more adds the deleted and updtoServer
     * columns.
     */
    private void createSearchTable(String tableName, int version) {
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE IF NOT EXISTS ");
        builder.append(tableName);
        builder.append(" (");
        builder.append("searchWord").append(" TEXT PRIMARY KEY, ");
        builder.append("searchKey").append(" TEXT, ");
        builder.append("searchResult").append(" TEXT, ");
        if (version >= 4) {
            builder.append("deleted").append(" INTEGER DEFAULT 0, ");
            builder.append("updtoServer").append(" INTEGER DEFAULT 0, ");
        }
        builder.append("updateTime").append(" INTEGER");
        builder.append(")");
        execSQL(builder.toString());
    }

    /**
     * Linear lookup in the parallel arrays: "Recent" is at index 1 and gives "recent". The match
     * is exact and case-sensitive; an unknown name hits debugAssert and returns an empty string.
     */
    public static String tableToAction(String table) {
        for (int i = 0; i < TABLE_NAMES.length; i++) {
            if (TextUtils.equals(table, TABLE_NAMES[i])) {
                return ACTION_NAMES[i];
            }
        }
        ESUtils.debugAssert("Illegal tableName");
        return "";
    }

    /**
     * The reverse lookup: "follow" gives "Follow". An unknown action returns an empty string,
     * which syncFromServer checks to skip the record.
     */
    public static String actionToTable(String action) {
        for (int i = 0; i < ACTION_NAMES.length; i++) {
            if (TextUtils.equals(action, ACTION_NAMES[i])) {
                return TABLE_NAMES[i];
            }
        }
        ESUtils.debugAssert("Illegal action");
        return "";
    }

    /**
     * Hard-deletes every row of the three history tables, with no notification and no dirty
     * marking; Recommended is left as it is.
     */
    public void clearAllSearches() {
        for (String table : TABLE_NAMES) {
            delete(table);
        }
    }

    public void cleanOldRecords() {
        // Runs on the shared background thread: Recent and Search keep 500 active rows each and
        // Follow keeps 2000, all through trimTable.
        ESThread.defaultSubThread.asyncRun(new Runnable() {
            @Override
            public void run() {
                trimTable("Recent", 500);
                trimTable("Search", 500);
                trimTable("Follow", 2000);
            }
        });
    }

    /**
     * Runs on the caller's thread. Any failure is printed and swallowed, and the cursor is closed
     * in every case.
     */
    public void trimTable(String table, int maxRecords) {
        Cursor cursor = null;
        try {
            // Marks every row older than the newest maxRecords rows as deleted
            cursor = query(table, new String[]{"updateTime"}, "deleted=0", null, "updateTime DESC", 1, maxRecords - 1);
            // With maxRecords 500, this reads the 500th newest active row. Rows with a time
            // strictly below it get deleted=1, so rows that tie with that boundary survive and can
            // push the table past the limit. A table that has fewer rows reads nothing and is left
            // unchanged.
            if (cursor != null && cursor.moveToFirst())
            {
                long updateTime = cursor.getLong(0);
                // A boundary time of 0 or less flags nothing.
                if (updateTime > 0) {
                    ContentValues values = new ContentValues();
                    values.put("deleted", 1);
                    update(table, values, "updateTime<" + updateTime);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Copies every row of one table that is not soft-deleted into another database in one
     * transaction there. insertOrIgnore keeps rows that already exist in the destination.
     */
    public void copyTable(String tableName, SearchHistoryDb dstDb) {
        // The source SearchItem re-encodes searchResult through thumbsToJson, so at most four
        // thumbs go across per row. The deleted and updtoServer columns are not set, so they take
        // their column default of 0 in the destination; a null cursor copies nothing.
        Cursor cursor = query(tableName);
        if (cursor != null) {
            dstDb.beginTransaction();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                if (cursor.getInt(cursor.getColumnIndex("deleted")) != 0) {
                    cursor.moveToNext();
                    continue;
                }
                SearchItem item = new SearchItem(cursor);
                String time = cursor.getString(cursor.getColumnIndex("updateTime"));
                ContentValues values = new ContentValues();
                values.put("searchWord", item.searchWord);
                values.put("searchKey", item.searchKey);
                values.put("searchResult", item.thumbsToJson().toString());
                values.put("updateTime", time);
                dstDb.insertOrIgnore(tableName, values);
                cursor.moveToNext();
            }
            dstDb.setTransactionSuccessful();
            dstDb.endTransaction();
            cursor.close();
        }
    }


    /**
     * Matches soft-deleted rows too, and returns 0 when no row has the word; because of that, any
     * positive server time beats a missing local row.
     */
    public long getUpdateTime(String myTableName, String searchWord) {
        Cursor cursor = query(myTableName, new String[]{"updateTime"}, "searchWord", searchWord);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    return cursor.getLong(0);
                }
            } finally {
                cursor.close();
            }
        }
        return 0;
    }

    public boolean hasAnyRecords() {
        // Checks the three history tables in turn and stops at the first one that has records;
        // Recommended is not counted.
        return getRecordCount("Search") > 0 || getRecordCount("Follow") > 0 || getRecordCount("Recent") > 0;
    }

    public boolean hasActiveWord(String myTableName, String word) {
        // Unlike getUpdateTime, only rows with deleted=0 count here.
        return isExist(myTableName, "searchWord=? and deleted=0", new String[]{word});
    }

    public void addRecommended(String word) {
        ContentValues values = new ContentValues();
        values.put("searchWord", word);
        // insertOrIgnore keeps a single row per word, so adding the same word again changes
        // nothing.
        insertOrIgnore("Recommended", values);
    }

    public boolean isRecommended(String searchWord) {
        return isExist("Recommended", "searchWord", searchWord);
    }

    /**
     * Merges server records into the local tables inside one transaction and returns the items it
     * wrote. Only records whose action is follow pass the filter. A deleted record removes its row
     * outright; any other record is written only when its update_time is newer than the local one.
     * For example, server 200 against local 150 writes the record, while equal times skip it.
     */
    public List<SearchItem> syncFromServer(JSONArray records, boolean sendEvent) {
        List<SearchItem> result = new ArrayList<>();
        List<SearchItem> searchHistoryRecords = new ArrayList<>();
        List<String> removedKeys = new ArrayList<>();
        // Null or empty input returns the empty list before any transaction starts.
        if (records == null || records.length() == 0) {
            return result;
        }
        beginTransaction();
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.optJSONObject(i);
            if (record == null) {
                continue;
            }
            String action = record.optString("action");
            if (!TextUtils.equals(action, "follow")) {
                continue;
            }
            String table = actionToTable(action);
            if (TextUtils.isEmpty(table)) {
                continue;
            }
            int deleted = record.optInt("deleted");
            String searchWord = record.optString("caption");
            if (deleted > 0) {
                // This is a hard delete that matches on searchWord, not a soft delete, so the row
                // is gone locally.
                delete(table, "searchWord", searchWord);
                if (TextUtils.equals(action, "search")) {
                    removedKeys.add(searchWord);
                }
            } else {
                long localUpdateTime = getUpdateTime(table, searchWord);
                long serverUpdateTime = record.optLong("update_time");
                if (serverUpdateTime > localUpdateTime) {
                    JSONArray imagesJson = record.optJSONArray("result_thumbs");
                    // A record that has no thumbnails is skipped, and the local row stays as it
                    // was.
                    if (imagesJson == null || imagesJson.length() == 0) {
                        continue;
                    }
                    String searchKey = record.optString("search_word");
                    SearchItem searchItem = new SearchItem(searchWord, searchKey, imagesJson, serverUpdateTime);
                    result.add(searchItem);
                    ContentValues values = new ContentValues();
                    values.put("searchWord", searchItem.searchWord);
                    values.put("searchKey", searchItem.searchKey);
                    values.put("searchResult", imagesJson.toString());
                    values.put("updateTime", searchItem.updateTime);
                    values.put("deleted", 0);
                    values.put("updtoServer", 1);
                    // Server rows are stored with deleted 0 and updtoServer 1, and they replace
                    // any local row for the same word.
                    insertOrReplace(table, values);
                    if (TextUtils.equals(action, "search")) {
                        searchHistoryRecords.add(searchItem);
                    }
                }
            }
        }
        setTransactionSuccessful();
        endTransaction();
        // Notifications are sent only after the transaction has ended, and only for non-empty
        // lists; SearchDataSource passes false, so that path sends none.
        if (sendEvent) {
            if (!removedKeys.isEmpty()) {
                ESApplicationHelper.defaultNotificationCenter.notifyOnMainThread("Search-SEARCH_REMOVE_NOTIFICATION", removedKeys);
            }
            if (!searchHistoryRecords.isEmpty()) {
                ESApplicationHelper.defaultNotificationCenter.notifyOnMainThread("Search-SEARCH_UPDATE_NOTIFICATION", searchHistoryRecords);
            }
        }
        return result;

    }

    /**
     * Soft-deletes every row in the table and resets updtoServer, then marks the table dirty; no
     * remove notification is sent, unlike markWordDeleted.
     */
    public void markTableDeleted(String table) {
        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        values.put("updtoServer", 0);
        update(table, values);

        FollowDataSource.INSTANCE.markDirtyForTable(table);
    }

    public void markWordDeleted(String table, String searchWord) {
        ContentValues values = new ContentValues();
        values.put("deleted", 1);
        values.put("updtoServer", 0);
        // Only a word that matched a row triggers the notification (for example
        // "Recent-SEARCH_REMOVE_NOTIFICATION") and the dirty mark, so deleting a word that isn't
        // there does nothing visible.
        if (update(table, "searchWord", searchWord, values) > 0) {
            List<String> keys = new ArrayList<>();
            keys.add(searchWord);
            ESApplicationHelper.defaultNotificationCenter.notifyOnMainThread(table + "-SEARCH_REMOVE_NOTIFICATION", keys);

            FollowDataSource.INSTANCE.markDirtyForTable(table);
        }
    }

    /**
     * Encodes at most four thumbs taken from the first six pictures. When a row for the word
     * already has the same updateTime, identical JSON returns early with no write and no
     * notification. A different result is still rewritten, but the table is not marked dirty.
     */
    public void saveSearchResult(String myTable, String searchWord, String searchKey, List<PictureItem> items, long updateTime) {
        SearchItem item = new SearchItem(searchWord, searchKey, items, updateTime);
        String jsonStr = item.thumbsToJson().toString();
        boolean modified = true;
        Cursor cursor = query(myTable, new String[]{"updateTime", "searchResult"}, "searchWord", searchWord);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    if (cursor.getLong(cursor.getColumnIndex("updateTime")) == item.updateTime) {
                        String oldSearchResult = cursor.getString(cursor.getColumnIndex("searchResult"));
                        if (TextUtils.equals(oldSearchResult, jsonStr)) {
                            return;
                        }
                        // Keep the stored thumbnails when the new result has fewer of them
                        if (items.size() < SearchItem.SEARCH_THUMB_MIN_COUNT) {
                            // For example, 2 new pictures against 3 stored thumbs keeps the stored
                            // 3, while 4 or more new pictures always use the new result.
                            List<SearchItem.ThumbImage> oldItems = SearchItem.parseThumbs(oldSearchResult);
                            if (items.size() < oldItems.size()) {
                                item.thumbs = oldItems;
                                jsonStr = oldSearchResult;
                            }
                        }
                        // A matching updateTime means the rewrite below does not count as a
                        // change, so markDirtyForTable is skipped.
                        modified = false;
                    }
                }
            } finally {
                cursor.close();
            }
        }
        ContentValues values = new ContentValues();
        values.put("searchWord", searchWord);
        values.put("searchKey", searchKey);
        values.put("searchResult", jsonStr);
        values.put("updateTime", updateTime);
        values.put("deleted", 0);
        // A local save resets deleted and updtoServer to 0, and this also brings back a
        // soft-deleted row for the word.
        values.put("updtoServer", 0);
        insertOrReplace(myTable, values);

        List<SearchItem> searchHistoryRecords = new ArrayList<>();
        searchHistoryRecords.add(item);
        // Listeners always get the saved item, which may carry the kept older thumbs rather than
        // the pictures that were passed in.
        ESApplicationHelper.defaultNotificationCenter.notifyOnMainThread(myTable + "-SEARCH_UPDATE_NOTIFICATION", searchHistoryRecords);

        if (modified) {
            FollowDataSource.INSTANCE.markDirtyForTable(myTable);
        }
    }
}
