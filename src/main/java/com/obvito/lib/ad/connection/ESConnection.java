/*
 * Wraps one HttpTask request and turns its callbacks into ConnectionListener success or failure
 * events, tracking a status that starts at Init. start launches the request once, moves the status
 * to Running and arms an optional timeout. Success, failure or timeout cancels the timer, reports
 * to the listener and then drops the request. destroy marks the connection Canceled and clears
 * both listeners so no later events are delivered, and subclasses change how received bytes are
 * handled by overriding parseAndProcessConnectionData.
 */
package com.obvito.lib.ad.connection;

import android.os.Handler;
import android.text.TextUtils;

import com.obvito.lib.ad.internal.SimpleTimer;

import java.util.HashMap;
import java.util.Map;

public class ESConnection implements HttpTask.ConnectionCallback {
    public enum ConnectionStatus {
        Init,
        Running,
        Finished,
        Failed,
        Canceled,
    }

    public enum HttpMethod {
        GET,
        POST,
        HEAD,
        PUT,
        DELETE,
    }

    protected String connectionTag;
    /**
     * start moves the status from Init to Running; notifySuccess then sets Finished, notifyFailure
     * sets Failed, and destroy sets Canceled.
     */
    protected ConnectionStatus connectionStatus = ConnectionStatus.Init;// http action status

    protected String connectionURL;// connection url
    protected HttpTask request;
    private byte[] responseBody;

    /**
     * Zero means start arms no timeout timer.
     */
    private int timeoutMillis = 0;
    private SimpleTimer timeoutTimer;

    protected ConnectionListener connectionListener;
    protected ConnectionProgressListener progressListener;

    // connection callbacks
    public interface ConnectionListener {
        void onConnectionFailed(int statusCode, boolean shouldRetry, Exception exception);

        void onConnectionSuccess(byte[] data);
    }

    // connection progress callback
    public interface ConnectionProgressListener {
        void onConnectionProgressChanged(float progress);
    }

    protected ESConnection() {
        this(null, null, null, null, null);
    }

    public ESConnection(String url, ConnectionListener listener) {
        this(url, HttpMethod.GET, null, null, listener);
    }

    public ESConnection(String url, HttpMethod method, ConnectionListener listener) {
        this(url, method, null, null, listener);
    }

    /**
     * A null or empty url leaves request null, and start then reports a "Url Empty" failure
     * instead of sending anything.
     */
    public ESConnection(String url, HttpMethod method, HashMap<String, String> headers, String body, ConnectionListener listener) {
        this.connectionURL = url;
        if (!TextUtils.isEmpty(url)) {
            request = new HttpTask(url, method, headers, body, this);
        }
        this.connectionListener = listener;
        this.connectionStatus = ConnectionStatus.Init;
    }

    /**
     * After destroy no further callbacks reach the caller, because both listeners are cleared and
     * this object is removed from the request's callbacks.
     */
    public void destroy() {
        this.connectionStatus = ConnectionStatus.Canceled;
        this.connectionListener = null;
        this.progressListener = null;
        cancelTimeout();
        releaseRequest();
        onFinish();
    }

    private void onFinish() {
    }

    public byte[] getConnectionData() {
        return request.getData();
    }

    public ConnectionStatus getConnectionStatus() {
        return connectionStatus;
    }

    public String getConnectionTag() {
        return connectionTag;
    }

    public String getConnectionURL() {
        return connectionURL;
    }

    public byte[] getResponseBody() {
        return this.responseBody;
    }

    public boolean isEqualToConnection(ESConnection other) {
        return false;
    }

    @Override
    public void onResponseReceived(int statusCode, String statusText, Map<String, String> headers) {

    }

    @Override
    public void onDataReceived(byte[] arrivedData) {
        float progress = request.getProgress();
        if (progressListener != null) {
            progressListener.onConnectionProgressChanged(progress);
        }
    }

    @Override
    public void onFailure(boolean shouldRetry, Exception error) {
        // The failure is reported before releaseRequest, so getStatusCode can still read the
        // request's status code.
        cancelTimeout();
        onFinish();
        notifyFailure(getStatusCode(), shouldRetry, error);
        releaseRequest();
    }

    @Override
    public void onSuccess() {
        cancelTimeout();
        onFinish();
        // The data is read from the request before the request is released. The default parse step
        // passes it unchanged to notifySuccess.
        parseAndProcessConnectionData(getConnectionData());
        releaseRequest();
    }

    private void onTimeout() {
        if (connectionStatus == ConnectionStatus.Running) {
            // Releasing first makes the reported status code -1 and stops late callbacks from the
            // request reaching this object. The Running check ignores a timer that fires after the
            // connection has already ended.
            releaseRequest();
            onFailure(false, new Exception("Connection Timeout"));
        }
    }

    private void releaseRequest() {
        if (request != null) {
            request.removeCallback(this);
            request = null;
        }
    }

    private void cancelTimeout() {
        if (timeoutTimer != null) {
            timeoutTimer.destroy();
            timeoutTimer = null;
        }
    }

    /**
     * Returns true once the data is handled. Overrides can write or check the data and return
     * false after reporting a failure themselves.
     */
    public boolean parseAndProcessConnectionData(byte[] data) {
        notifySuccess(data);
        return true;
    }

    protected void notifyFailure(final int statusCode, final boolean shouldRetry, final Exception error) {
        connectionStatus = ConnectionStatus.Failed;
        if (connectionListener != null) {
            connectionListener.onConnectionFailed(getStatusCode(), shouldRetry, error);
        }
    }

    /**
     * Final, so every success path stores the body for getResponseBody and sets Finished before
     * the listener runs.
     */
    protected final void notifySuccess(byte[] data) {
        responseBody = data;
        connectionStatus = ConnectionStatus.Finished;
        if (connectionListener != null) {
            connectionListener.onConnectionSuccess(data);
        }
    }

    protected int getStatusCode() {
        return request != null ? request.statusCode : -1;
    }

    public void setConnectionListener(ConnectionListener listener) {
        this.connectionListener = listener;
    }

    public void setConnectionProgressListener(ConnectionProgressListener listener) {
        this.progressListener = listener;
    }

    public void setConnectionTag(String tag) {
        this.connectionTag = tag;
    }

    /**
     * Takes seconds and stores milliseconds, so 4 becomes 4000. Call it before start, because
     * start is where the timer is armed.
     */
    public void setConnectionTimeout(int second) {
        this.timeoutMillis = second * 1000;
    }

    public void setHeader(String name, String value) {
        this.request.setHeader(name, value);
    }

    public void setHeaders(Map<String, String> headers) {
        this.request.setHeaders(headers);
    }

    public void start() {
        // Only a connection in Init starts, so a second call, or a call after destroy, does
        // nothing.
        if (this.connectionStatus == ConnectionStatus.Init) {
            if (request == null) {
                // The empty-url failure, marked retryable, is posted to a Handler on the calling
                // thread's Looper instead of being called directly, so this path never invokes the
                // listener from inside start.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        ESConnection.this.onFailure(true, new Exception("Url Empty"));
                    }
                });
                return;
            }
            request.start();
            this.connectionStatus = ConnectionStatus.Running;
            //set timeout timer
            if (timeoutMillis > 0) {
                timeoutTimer = SimpleTimer.post(new Runnable() {
                    @Override
                    public void run() {
                        onTimeout();
                    }
                }, timeoutMillis);
            }
        }
    }
}
