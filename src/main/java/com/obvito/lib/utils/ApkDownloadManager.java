/*
 * Downloads an APK for a URL once, lets several callers share that download, and installs the file
 * when it is done. The shared instance keeps a map from URL to running task. download() either
 * installs an existing file, joins a running task by adding its listener, or starts a connection
 * that writes a temporary file. On completion the task leaves the map, the temporary file is
 * renamed to the final path and installed, and each listener gets success or failure. Progress is
 * posted to the thread that started the download.
 */
package com.obvito.lib.utils;

import android.os.Handler;

import com.obvito.lib.connection.ESFileConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ApkDownloadManager {
    static final ApkDownloadManager instance = new ApkDownloadManager();

    /**
     * Holds only downloads still in progress, keyed by URL; isDownloading() reads it and the
     * finished callback removes entries.
     */
    private Map<String, DownloadTask> tasks = new HashMap<>();

    public void download(final String url, final ESApkDownloader.ApkDownloadListener listener) {
        final String filePath = ESFileUtils.getDiskPath(url) + ".apk";
        File apkFile = new File(filePath);
        if (apkFile.exists()) {
            // 文件已存在,直接安装
            ESFileUtils.installApk(filePath);
            if (listener != null) {
                listener.onExist();
            }
            return;
        }

        if (isDownloading(url)) {
            // 正在下载，无需继续，只添加监听
            if (listener != null) {
                listener.onDownloading();
                tasks.get(url).listeners.add(listener);
            }
            return;
        }

        final String tmpFilePath = filePath + ".tmp";
        // Removes any partial file left by an earlier run before the new connection writes to that
        // path.
        new File(tmpFilePath).delete();

        // The handler binds to the calling thread's looper, so download() must run on a thread
        // with a looper, and progress callbacks arrive on that thread.
        final Handler handler = new Handler();
        final DownloadTask task = new DownloadTask();
        task.connection = new ESFileConnection(url, tmpFilePath);
        task.connection.setProgressListener(progress -> handler.post(() -> {
            // Copies the list so a listener that calls removeListener() inside its callback does
            // not change the list being iterated.
            List<ESApkDownloader.ApkDownloadListener> listeners = new ArrayList<>(task.listeners);
            for (ESApkDownloader.ApkDownloadListener item : listeners) {
                item.onProgressing(progress);
            }
        }));
        task.connection.setFinishedListenerOnCallerThread(finished -> {
            // Finished either way: a later download() starts afresh instead of waiting on this one.
            tasks.remove(url);
            if (finished) {
                // Clears the target path first so an existing file there does not block the
                // rename.
                new File(filePath).delete();
                new File(tmpFilePath).renameTo(new File(filePath));
                ESFileUtils.installApk(filePath);
            }

            List<ESApkDownloader.ApkDownloadListener> listeners = new ArrayList<>(task.listeners);
            for (ESApkDownloader.ApkDownloadListener item : listeners) {
                if (finished) {
                    item.onSuccess();
                } else {
                    item.onFail();
                }
            }

        });
        task.connection.startAsync();
        tasks.put(url, task);

        if (listener != null) {
            listener.onDownloading();
            task.listeners.add(listener);
        }
    }

    public void removeListener(String url, ESApkDownloader.ApkDownloadListener listener) {
        DownloadTask task = tasks.get(url);
        if (task != null) {
            // Removes every occurrence, so a listener added twice is fully detached.
            task.listeners.removeAll(Collections.singleton(listener));
        }
    }

    public boolean isDownloading(String url) {
        return tasks.containsKey(url);
    }

    public boolean isDownloaded(String url) {
        final String filePath = ESFileUtils.getDiskPath(url) + ".apk";
        return new File(filePath).exists();
    }


    private ApkDownloadManager() {
    }

    private class DownloadTask {
        ESFileConnection connection;
        final List<ESApkDownloader.ApkDownloadListener> listeners = new ArrayList<>();
    }
}
