/*
 * Ties one download URL to an optional listener. It forwards start, status queries and cleanup to
 * ApkDownloadManager.instance, passing the URL each time.
 */
package com.obvito.lib.utils;

public class ESApkDownloader {


    public interface ApkDownloadListener
    {
        void onExist(); // 已经存在

        void onDownloading(); //下载中

        void onProgressing(float percent);

        void onSuccess(); //成功下载完

        void onFail(); // 下载失败
    }

    private ApkDownloadListener listener;
    private final String url;

    /**
     * With this constructor the listener stays null until setListener is called.
     */
    public ESApkDownloader (String url)
    {
        this.url = url;
    }

    public ESApkDownloader (String url, ApkDownloadListener listener)
    {
        this.url = url;
        this.listener = listener;
    }

    public void setListener(ApkDownloadListener listener) {
        this.listener = listener;
    }

    public boolean isDownloading()
    {
        return ApkDownloadManager.instance.isDownloading(url);
    }

    public boolean isFinished()
    {
        return ApkDownloadManager.instance.isDownloaded(url);
    }

    public void start() {
        // setListener only changes the local field. The listener reaches the manager here, at
        // start, so it must be set before this call.
        ApkDownloadManager.instance.download(url, listener);
    }

    public void destroy() {
        // The manager drops this listener, so a destroyed screen gets no more callbacks.
        ApkDownloadManager.instance.removeListener(url, listener);
        this.listener = null;
    }
}
