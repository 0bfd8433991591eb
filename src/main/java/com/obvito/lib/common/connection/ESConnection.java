/*
 * Wraps one ConnectionRequest as an HTTP download with a result listener, an optional progress
 * listener, an optional timeout and membership in an ESConnectionPool. start moves the connection
 * from Init to Running and arms the timer; the request then calls onDataReceived for progress and
 * onSuccess or onFailure to finish. Both endings cancel the timer, leave the pool, deliver the
 * result and detach from the request, in that order. Subclasses change how the body is handled by
 * overriding parseAndProcessConnectionData, which reports through notifySuccess or notifyFailed.
 */
package com.obvito.lib.common.connection;

import android.os.Handler;
import android.text.TextUtils;

import com.obvito.lib.utils.ESTimer;

import java.util.HashMap;
import java.util.Map;

public class ESConnection implements ConnectionRequest.ConnectionCallback {
    public interface ConnectionListener {
        void onConnectionSuccess(byte[] data);

        void onConnectionFailed(int statusCode, boolean needCheckNetwork, Exception ex);
    }

    public interface ConnectionProgressListener {
        void onConnectionProgressChanged(float progress);
    }

    public enum ConnectionStatus {
        Init,       //已经有了，但还未开始下载
        Running,    //下载中
        Finished,   //下载完成
        Failed,      //下载出错
        Canceled,   //下载被取消
    }

    public enum HttpMethod {
        GET, POST, HEAD, PUT, DELETE
    }

    protected String tag;
    private byte[] responseBody;
    protected ConnectionStatus connectionStatus;
    protected ConnectionRequest connection;
    protected String url;
    protected ConnectionListener listener;
    protected ConnectionProgressListener progressListener;
    private int timeoutMillis;
    private ESTimer timeoutTimer;
    public ESConnectionPool connectionPool;

    @Override
    public void onResponseReceived(int statusCode, String statusLine, Map<String, String> headers) {

    }

    @Override
    public void onDataReceived(byte[] data) {
        float progress = connection.getProgress();
        if (progressListener != null) {
            progressListener.onConnectionProgressChanged(progress);
        }
    }

    @Override
    public void onSuccess() {
        cancelTimer();
        releasePool();
        // Data is read before releaseConnection nulls connection; in the reverse order
        // getConnectionData would throw NullPointerException.
        byte[] data = getConnectionData();
        parseAndProcessConnectionData(data);
        releaseConnection();
    }

    @Override
    public void onFailure(boolean needCheckNetwork, Exception ex) {
        cancelTimer();
        releasePool();
        // Notified before releaseConnection so getStatusCode still reads the request's code
        // instead of -1.
        notifyFailed(getStatusCode(), needCheckNetwork, ex);
        releaseConnection();
    }

    /**
     * The base class matches no connection; subclasses override this to recognise duplicates.
     */
    public boolean isEqualToConnection(ESConnection conn) {
        return false;
    }

    /**
     * Only a still-running connection is failed, so a timer that fires after a finish, failure or
     * destroy does nothing. The request is detached first, so the listener receives status code -1
     * with needCheckNetwork false.
     */
    private void handleTimeout() {
        // 超时，取消下载请求，并通知下载失败。
        if (connectionStatus == ConnectionStatus.Running) {
            releaseConnection();
            onFailure(false, new Exception("Connection Timeout"));
        }
    }

    private void releasePool() {
        if (connectionPool != null) {
            connectionPool.removeConnection(this);
            connectionPool = null;
        }
    }

    private void releaseConnection() {
        if (connection != null) {
            connection.removeCallback(this);
            connection = null;
        }
    }

    private void cancelTimer() {
        if (timeoutTimer != null) {
            timeoutTimer.destroy();
            timeoutTimer = null;
        }
    }

    protected int getStatusCode() {
        return connection != null ? connection.statusCode : -1;
    }

    /**
     * Marks the connection Failed; the listener receives getStatusCode() rather than the
     * statusCode argument.
     */
    protected void notifyFailed(int statusCode, boolean needCheckNetwork, Exception ex) {
        connectionStatus = ConnectionStatus.Failed;
        if (listener != null) {
            listener.onConnectionFailed(getStatusCode(), needCheckNetwork, ex);
        }
    }

    /**
     * Final so the stored body, the Finished status and the listener call always happen together.
     */
    protected final void notifySuccess(byte[] data) {
        responseBody = data;
        connectionStatus = ConnectionStatus.Finished;
        if (listener != null) {
            listener.onConnectionSuccess(responseBody);
        }
    }

    protected ESConnection() {
        this(null, null, null, null, null);
    }

    public ESConnection(String url, ConnectionListener listener) {
        this(url, HttpMethod.GET, listener);
    }

    public ESConnection(String url, HttpMethod method, ConnectionListener listener) {
        this(url, method, null, null, listener);
    }

    /**
     * A null or empty url leaves connection null, so start later reports a Url Empty failure;
     * headers and body go straight to the ConnectionRequest.
     */
    public ESConnection(String url, HttpMethod method, HashMap<String, String> headers, String body, ConnectionListener listener) {
        connectionStatus = ConnectionStatus.Init;
        this.timeoutMillis = 0;
        this.url = url;
        if (!TextUtils.isEmpty(url)) {
            connection = new ConnectionRequest(url, method, headers, body, this);
        }
        this.listener = listener;
        connectionStatus = ConnectionStatus.Init;
    }

    public void setConnectionTag(String tag) {
        this.tag = tag;
    }

    public void setConnectionTimeout(int timeout) {
        this.timeoutMillis = timeout;
    }

    public void setConnectionListener(ConnectionListener listener) {
        this.listener = listener;
    }

    public void setConnectionProgressListener(ConnectionProgressListener listener) {
        this.progressListener = listener;
    }

    /**
     * Only an Init connection starts, so a second call or a call after destroy is ignored. With no
     * request the failure is posted to a Handler, so the listener is called after start returns;
     * new Handler() needs a Looper on the calling thread.
     */
    public void start() {
        if (this.connectionStatus != ConnectionStatus.Init) {
            return;
        }
        if (this.connection == null) {
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onFailure(true, new Exception("Url Empty"));
                }
            });
            return;
        }
        this.connection.start();
        this.connectionStatus = ConnectionStatus.Running;

        int timeout = this.timeoutMillis;
        // A timeout of 0, the default, or below arms no timer.
        if (timeout > 0) {
            // 启动超时定时器
            this.timeoutTimer = ESTimer.post(new Runnable() {
                @Override
                public void run() {
                    handleTimeout();
                }
            }, timeout);
        }
    }

    /**
     * Listeners are cleared first so no result reaches the caller afterwards, and the Canceled
     * status makes start and handleTimeout do nothing.
     */
    public void destroy() {
        this.connectionStatus = ConnectionStatus.Canceled;
        this.listener = null;
        this.progressListener = null;
        cancelTimer();
        releaseConnection();
        releasePool();
    }

    /**
     * Joins an existing request instead of creating one and copies its status, so a request
     * already running is not started again by start.
     */
    protected void attachRequest(ConnectionRequest connection) {
        this.connection = connection;
        this.connection.addCallback(this);
        this.connectionStatus = this.connection.getStatus();
    }

    /**
     * Forwards to the request, which exists only when a non-empty url was given or a request was
     * attached.
     */
    public void setHeader(String key, String value) {
        this.connection.setHeader(key, value);
    }

    public void setHeaders(Map<String, String> headers) {
        this.connection.setHeaders(headers);
    }

    public String getConnectionURL() {
        return this.url;
    }

    public ConnectionStatus getConnectionStatus() {
        return this.connectionStatus;
    }

    /**
     * Reads from the request, so it works only until releaseConnection clears it.
     */
    public byte[] getConnectionData() {
        return connection.getData();
    }

    public byte[] getResponseBody() {
        return this.responseBody;
    }

    // 打包 & 处理connection返回的数据。
    public boolean parseAndProcessConnectionData(byte[] data) {
        // connection返回的数据可能是json或者xml或者其他的类型。
        // 需要在继承类中重写此方法
        notifySuccess(data);
        return true;
    }

    public String getConnectionTag() {
        return this.tag;
    }
}
