/*
 * Keeps a local database table of reported favorites, one row per favoriteKey with the server time
 * at which it was added. addReport inserts a row and skips keys already present, isReported checks
 * whether a row exists, and clearOldReports trims the table on a background thread.
 */
package com.obvito.pics.data;

import android.content.ContentValues;

import com.obvito.lib.common.connection.ESServerConnection;
import com.obvito.lib.data.ESDBHelper;
import com.obvito.lib.utils.ESThread;

public class ReportDatabase extends ESDBHelper {
    public ReportDatabase() {
        super("report", 1);
    }

    @Override
    public void onCreate() {
        // Making favoriteKey the primary key is what lets insertOrIgnore skip a second report of
        // the same key.
        String sql = "CREATE TABLE IF NOT EXISTS " + "ReportPicture" + " (" + "favoriteKey" + " TEXT PRIMARY KEY, " + "updateTime" + " TEXT)";
        this.execSQL(sql);
    }

    @Override
    public void onUpgrade(int oldVersion, int newVersion) {
    }

    public void clearOldReports() {
        // Runs on a background thread, so the rows may still be present when this method returns.
        ESThread.defaultSubThread.asyncRun(new Runnable() {
            @Override
            public void run() {
                ReportDatabase.this.clearExtraData("ReportPicture", "updateTime", "updateTime>0", 2000, true);
            }
        });
    }

    public boolean isReported(String favoriteKey) {
        return isExist("ReportPicture", "favoriteKey", favoriteKey);
    }

    public void addReport(String favoriteKey) {
        ContentValues cv = new ContentValues();
        cv.put("favoriteKey", favoriteKey);
        // The time comes from the server clock rather than the device clock and is stored in the
        // TEXT column.
        cv.put("updateTime", ESServerConnection.getServerTime());
        this.insertOrIgnore("ReportPicture", cv);
    }
}
