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

    // 转发给当前 listener，destroy 之后不再回调
    private final ApkDownloadListener relay = new ApkDownloadListener() {
        @Override
        public void onExist() {
            ApkDownloadListener l = listener;
            if (l != null) l.onExist();
        }

        @Override
        public void onDownloading() {
            ApkDownloadListener l = listener;
            if (l != null) l.onDownloading();
        }

        @Override
        public void onProgressing(float percent) {
            ApkDownloadListener l = listener;
            if (l != null) l.onProgressing(percent);
        }

        @Override
        public void onSuccess() {
            ApkDownloadListener l = listener;
            if (l != null) l.onSuccess();
        }

        @Override
        public void onFail() {
            ApkDownloadListener l = listener;
            if (l != null) l.onFail();
        }
    };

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
        ApkDownloadManager.instance.download(url, listener == null ? null : relay);
    }

    public void destroy() {
        this.listener = null;
    }
}
