package com.obvito.pics.recommend;

import android.app.Activity;

import app.pic.sync.ReportRequest;

import com.obvito.pics.data.PictureItem;

/**
 * Entry points for the report dialogs: each opens the matching ReportFrame dialog, where the user
 * picks the reason (1-6 or 9) before the report is sent. The placement tells the server where the
 * report was made; the callback may be null.
 */
public class ReportHelper {

    /**
     * Reports a search word, e.g. a keyword list or a home picture set.
     */
    public static void report(Activity activity, int placement, String searchWord, ReportRequest.ReportCallback callback) {
        ReportFrame.showSearchWordReport(activity, placement, searchWord, callback);
    }

    /**
     * Reports a picture. A negative placement (an ad slot) sends nothing.
     */
    public static void report(Activity activity, int placement, PictureItem item, ReportRequest.ReportCallback callback) {
        ReportFrame.showImageReport(activity, placement, item, callback);
    }

    /**
     * Same as report(activity, placement, item, callback), as the picture viewer calls it.
     */
    public static void showReport(Activity activity, int placement, PictureItem item, ReportRequest.ReportCallback callback) {
        report(activity, placement, item, callback);
    }

    public static void reportFolder(Activity activity, String accountId, String folderId, ReportRequest.ReportCallback callback) {
        ReportFrame.showFolderReport(activity, accountId, folderId, callback);
    }

    public static void reportUser(Activity activity, String accountId, ReportRequest.ReportCallback callback) {
        ReportFrame.showUserReport(activity, accountId, callback);
    }
}
