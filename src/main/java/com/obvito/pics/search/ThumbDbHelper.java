/*
 * Keeps a per-account table of thumb state per search key, in a database named thumb, or thumb_
 * plus the user id when one is set. A zero state deletes the row, and getThumbState passes 0 as
 * its fallback, so 0 doubles as the state for a missing row. Any other state is stored with the
 * encoded thumbnails and the update time. scheduleCleanup trims the table on a background thread.
 */
package com.obvito.pics.search;

import android.content.ContentValues;
import android.text.TextUtils;

import com.obvito.lib.account.ESAccountManager;
import com.obvito.lib.data.ESDBHelper;
import com.obvito.lib.utils.ESThread;
import com.obvito.pics.data.PictureItem;

import java.util.List;

public class ThumbDbHelper extends ESDBHelper {

    private static final String THUMB_TABLE_NAME = "Thumb";
    public ThumbDbHelper() {
        this(ESAccountManager.sharedInstance.getAccountId(), 1);
    }

    public ThumbDbHelper(String userId, int version) {
        super("thumb" + ( TextUtils.isEmpty(userId) ? "" : ("_" + userId)), version);
    }

    public void scheduleCleanup() {
        ESThread.defaultSubThread.asyncRun(new Runnable() {
            @Override
            public void run() {
                // Runs clearExtraData on the Thumb table, ordered by updateTime with a count of
                // 2000, off the caller's thread.
                clearExtraData(THUMB_TABLE_NAME, "updateTime", 2000, true);
            }
        });
    }

    @Override
    public void onCreate() {
        StringBuilder builder = new StringBuilder();
        builder.append("CREATE TABLE IF NOT EXISTS ");
        builder.append(THUMB_TABLE_NAME);
        builder.append(" (");
        // Here searchKey is the primary key, unlike the history tables that key on searchWord, so
        // insertOrReplace keeps one row per key.
        builder.append("searchKey").append(" TEXT PRIMARY KEY, ");
        builder.append("searchWord").append(" TEXT, ");
        builder.append("searchResult").append(" TEXT, ");
        builder.append("thumbState").append(" INTEGER DEFAULT 0, ");
        builder.append("updateTime").append(" INTEGER");
        builder.append(")");
        execSQL(builder.toString());
    }

    @Override
    public void onUpgrade(int previousVersion, int newVersion) {
    }

    public int getThumbState(String searchKey) {
        return getIntValue(THUMB_TABLE_NAME, "thumbState", "searchKey", searchKey, 0);
    }

    public void saveThumbState(String searchWord, String searchKey, int thumbState, List<PictureItem> items, long updateTime) {
        if (thumbState == 0) {
            delete(THUMB_TABLE_NAME, "searchKey", searchKey);
        } else {
            // The thumbs go through SearchItem, so at most four of the first six pictures are
            // stored.
            SearchItem item = new SearchItem(searchWord, searchKey, items, updateTime);
            String jsonStr = item.thumbsToJson().toString();
            ContentValues values = new ContentValues();
            values.put("searchWord", searchWord);
            values.put("searchKey", searchKey);
            values.put("searchResult", jsonStr);
            values.put("updateTime", updateTime);
            values.put("thumbState", thumbState);
            insertOrReplace(THUMB_TABLE_NAME, values);
        }

    }
}
