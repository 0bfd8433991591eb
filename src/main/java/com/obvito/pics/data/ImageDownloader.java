/*
 * Downloads a batch of image URLs through ESImageView and hands the results to one callback when
 * every download has reported or a timeout fires, whichever comes first. downloadAll stores the
 * callback, posts the timeout and, unless silent, a delayed cancelable progress dialog, then
 * starts all downloads. Every exit (completion, timeout, dialog cancel) runs onDownloadsDone,
 * which dismisses the dialog, destroys both timers and clears the callback after calling it, so
 * later exits only tidy up. The single-URL and PictureItem overloads wrap a one-element batch.
 */
package com.obvito.pics.data;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.bstoneinfo.pics.R;
import com.obvito.lib.utils.ESTimer;
import com.obvito.lib.view.ESImageView;

import java.io.File;

public class ImageDownloader {
    public interface DownloadCallback {
        void onFinished(File file);
    }

    public interface MultiDownloadCallback {
        void onFilesReady(File[] files);
    }

    private final boolean silent;
    protected final Context context;
    private ProgressDialog progressDialog;
    private MultiDownloadCallback callback;
    private int finishedCount;
    private ESTimer timeoutTimer;
    /**
     * Posted only when not silent; if the batch ends first, onDownloadsDone destroys it and the
     * dialog never shows.
     */
    private ESTimer delayTimer;

    public ImageDownloader(Context context) {
        this.context = context;
        silent = false;
    }

    public ImageDownloader(Context context, boolean silent) {
        this.context = context;
        this.silent = silent;
    }

    private void cancelDelayTimer() {
        if (null != delayTimer) {
            delayTimer.destroy();
            delayTimer = null;
        }
    }

    private void cancelTimeoutTimer() {
        if (null != timeoutTimer) {
            timeoutTimer.destroy();
            timeoutTimer = null;
        }
    }

    private void dismissDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * The dialog can be cancelled with the back key but ignores outside touches. Cancelling ends
     * the batch through onDownloadsDone with notifyError false, so the callback gets null and no
     * toast appears.
     */
    private void showDialog() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage(context.getString(R.string.downloading_image));
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                onDownloadsDone(null, false);
            }
        });
        progressDialog.show();
    }

    /**
     * The callback is cleared first, so downloads that finish later reach onDownloadsDone, tidy up
     * and return without notifying.
     */
    public void cancel() {
        callback = null;
        cancelTimeoutTimer();
        cancelDelayTimer();
        dismissDialog();
    }

    /**
     * files is null on timeout or cancel, otherwise one slot per URL with null where that download
     * failed. Teardown runs before the callback check, so an already delivered or cancelled batch
     * still clears its timers and dialog.
     */
    protected void onDownloadsDone(File[] files, boolean notifyError) {
        dismissDialog();
        cancelTimeoutTimer();
        cancelDelayTimer();
        if (callback == null) {
            return;
        }

        boolean allFailed = true;
        if (null != files) {
            for (File file : files) {
                if (null != file) {
                    allFailed = false;
                    break;
                }
            }
        }

        // Example: {null, f} is delivered as is, null slot included; {null, null} or null becomes
        // null, with a toast only when notifyError is set and not silent.
        if (allFailed) {
            if (notifyError && !silent) {
                Toast.makeText(context, R.string.download_failed, Toast.LENGTH_SHORT).show();
            }
            files = null;
        }
        callback.onFilesReady(files);
        callback = null;
    }

    public void download(PictureItem item, final DownloadCallback callback) {
        String url;
        // Uses the thumb URL only when the thumb was processed and the main URL was not.
        if (!item.isUrlProcessed() && item.isThumbProcessed()) {
            url = item.getThumbUrl();
        } else {
            url = item.getUrl();
        }
        download(url, callback);
    }

    public void download(String url, final DownloadCallback callback) {
        MultiDownloadCallback multiCallback = null;
        if (callback != null) {
            multiCallback = new MultiDownloadCallback() {

                @Override
                public void onFilesReady(File[] files) {
                    if (files == null) {
                        callback.onFinished(null);
                    } else {
                        // There is one slot and not all downloads failed, so files[0] is the
                        // downloaded file.
                        callback.onFinished(files[0]);
                    }
                }
            };
        }
        downloadAll(new String[] { url }, multiCallback);
    }

    public void downloadAll(final String[] urls, final MultiDownloadCallback callback) {
        this.callback = callback;
        this.timeoutTimer = ESTimer.post(new Runnable() {

            @Override
            public void run() {
                onDownloadsDone(null, true);
            }
        }, 5000);
        if (!silent) {
            this.delayTimer = ESTimer.post(new Runnable() {

                @Override
                public void run() {
                    showDialog();
                }
            }, 500);
        }

        // With an empty urls array no listener fires, so only the timeout ends the batch and the
        // callback receives null.
        finishedCount = 0;
        final File[] files = new File[urls.length];
        for (int i = 0; i < urls.length; i++) {
            final int index = i;
            ESImageView.download(context, urls[i], new ESImageView.DownloadListener() {

                @Override
                public void onFinished(File file) {
                    // Each listener fills its own index, so results keep URL order whatever order
                    // the downloads finish in.
                    files[index] = file;
                    finishedCount++;
                    if (finishedCount == urls.length) {
                        onDownloadsDone(files, true);
                    }
                }
            });
        }
    }

}
