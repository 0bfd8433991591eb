/*
 * Drives one HttpTask for a URL and fans its events out to the registered callbacks. Every body
 * chunk is buffered, so getData and getProgress can be read at any time. Status moves from Init to
 * Running in start(), then to Finished, Failed or Canceled, and start() does nothing once the
 * status has left Init. Each event loops over a copy of the callbacks, so a callback may add or
 * remove callbacks, itself included, during delivery.
 */
package com.obvito.lib.common.connection;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One HTTP request shared by one or more ESConnections (its callbacks). It runs the request on an
 * HttpTask, collects the response body and reports to every callback on the thread that called
 * start(). A response code of 400 or more counts as a failure. When the last callback is removed
 * while the request runs, the task is cancelled.
 */
class ConnectionRequest {
    interface ConnectionCallback {
        void onResponseReceived(int statusCode, String statusLine, Map<String, String> headers);

        void onDataReceived(byte[] data);

        void onSuccess();

        void onFailure(boolean needCheckNetwork, Exception ex);
    }

    private final String url;
    private final HttpTask task = new HttpTask();
    /**
     * addCallback rejects duplicates, so each callback is notified once per event.
     */
    private final List<ConnectionCallback> callbacks = new ArrayList<>();
    private final ByteArrayOutputStream data = new ByteArrayOutputStream();
    private ESConnection.ConnectionStatus status = ESConnection.ConnectionStatus.Init;
    /**
     * Stays -1 until a Content-Length header is parsed, and remains -1 when that header is absent
     * or not a number.
     */
    private long contentLength = -1;
    /**
     * HTTP response code; -1 until the response arrives.
     */
    int statusCode = -1;

    ConnectionRequest(String url, ESConnection.HttpMethod method, HashMap<String, String> headers, String body, ConnectionCallback callback) {
        this.url = url;
        task.setMethod(method);
        task.addHeaders(headers);
        // The body is encoded as UTF-8 and attached only for POST and PUT; for any other method it
        // is dropped.
        if (body != null && (method == ESConnection.HttpMethod.POST || method == ESConnection.HttpMethod.PUT)) {
            task.setBody(body.getBytes(StandardCharsets.UTF_8));
        }
        addCallback(callback);
    }

    void addCallback(ConnectionCallback callback) {
        if (callback != null && !callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    void removeCallback(ConnectionCallback callback) {
        callbacks.remove(callback);
        // Removing the last callback before start or after the end leaves the status alone; only a
        // running task is cancelled.
        if (callbacks.isEmpty() && status == ESConnection.ConnectionStatus.Running) {
            status = ESConnection.ConnectionStatus.Canceled;
            task.cancel();
        }
    }

    ESConnection.ConnectionStatus getStatus() {
        return status;
    }

    /**
     * Received share of the body, 0..1; 0 while the length is unknown.
     */
    float getProgress() {
        if (status == ESConnection.ConnectionStatus.Finished) {
            return 1f;
        }
        // A contentLength of 0 or -1 both read as unknown, which also avoids dividing by zero.
        if (contentLength <= 0) {
            return 0f;
        }
        // For example, 3000 of 4000 bytes gives 0.75; the min keeps the result at 1 when more
        // bytes arrive than the header announced.
        return Math.min(1f, data.size() / (float) contentLength);
    }

    byte[] getData() {
        return data.toByteArray();
    }

    void setHeader(String key, String value) {
        task.addHeader(key, value);
    }

    void setHeaders(Map<String, String> headers) {
        task.addHeaders(headers);
    }

    void start() {
        if (status != ESConnection.ConnectionStatus.Init) {
            return;
        }
        status = ESConnection.ConnectionStatus.Running;
        boolean started = task.start(url, new HttpTask.ConnectionListener() {
            @Override
            public void onConnectionFail(Exception error) {
                // No response arrived, so the network may be down.
                finishWithFailure(true, error);
            }

            @Override
            public void onConnectionSuccess() {
                // statusCode is set in onResponseReceived; if no response event came first, it is
                // still -1 and the request counts as a success.
                if (statusCode >= 400) {
                    finishWithFailure(false, new IOException("HTTP " + statusCode));
                    return;
                }
                // The status is set before notifying, so callbacks that call getStatus or
                // getProgress already see Finished and 1.
                status = ESConnection.ConnectionStatus.Finished;
                for (ConnectionCallback callback : new ArrayList<>(callbacks)) {
                    callback.onSuccess();
                }
            }

            @Override
            public void onDataReceived(byte[] bytes) {
                // The chunk is appended before callbacks run, so getData called inside
                // onDataReceived already includes it.
                data.write(bytes, 0, bytes.length);
                for (ConnectionCallback callback : new ArrayList<>(callbacks)) {
                    callback.onDataReceived(bytes);
                }
            }

            @Override
            public void onResponseReceived(int responseCode, String responseMessage, Map<String, String> headers) {
                statusCode = responseCode;
                contentLength = parseLength(headers);
                for (ConnectionCallback callback : new ArrayList<>(callbacks)) {
                    callback.onResponseReceived(responseCode, responseMessage, headers);
                }
            }

            @Override
            public void onRequestSent(int sentBytes) {
            }
        });
        if (!started) {
            // A task that refuses to start fails inside start() itself, so callbacks can run
            // before start returns.
            finishWithFailure(true, new Exception("Connection not started: " + url));
        }
    }

    private void finishWithFailure(boolean needCheckNetwork, Exception error) {
        status = ESConnection.ConnectionStatus.Failed;
        for (ConnectionCallback callback : new ArrayList<>(callbacks)) {
            callback.onFailure(needCheckNetwork, error);
        }
    }

    private static long parseLength(Map<String, String> headers) {
        if (headers == null) {
            return -1;
        }
        for (Map.Entry<String, String> header : headers.entrySet()) {
            // The header name matches without regard to case. The first matching non-empty value
            // decides, and an unparsable value returns -1 without checking the remaining headers.
            if ("Content-Length".equalsIgnoreCase(header.getKey()) && !TextUtils.isEmpty(header.getValue())) {
                try {
                    return Long.parseLong(header.getValue().trim());
                } catch (NumberFormatException e) {
                    return -1;
                }
            }
        }
        return -1;
    }
}
