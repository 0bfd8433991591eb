/*
 * Asks the Android media scanner to scan one file. Construction connects at once, the connected
 * callback starts the scan of the stored path, and the completion callback disconnects once that
 * path is reported. No further call is needed after new.
 */
package com.obvito.lib.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;

public class ESSingleMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
    private MediaScannerConnection mConnection;
    private String path;

    public ESSingleMediaScanner(Context context, String path) {
        this.path = path;
        mConnection = new MediaScannerConnection(context, this);
        mConnection.connect();
    }

    @Override
    public void onMediaScannerConnected() {
        this.mConnection.scanFile(this.path, null);
    }

    @Override
    public void onScanCompleted(String path, Uri uri) {
        // TextUtils.equals treats two nulls as equal and does not throw on null.
        if (TextUtils.equals(path, this.path)) {
            mConnection.disconnect();
        }
    }
}
