/*
 * Runs one HTTP request with HttpURLConnection on a background thread and reports its progress to
 * a listener. Builder methods fill a ConnectionRequest that the constructor creates.
 * startWithHandler then starts a RequestThread, which calls execute to configure the connection,
 * send the body, read the status and headers, stream the response and report any failure. Each
 * event goes through a ListenerDispatcher that posts it to the given Handler. The volatile
 * cancelled flag is shared between the caller's thread and the worker: execute checks it between
 * steps, and the dispatcher checks it before delivering events.
 */
package com.obvito.lib.ad.connection;

import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.obvito.lib.ad.internal.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * http请求任务
 */

class HttpTask {

    /**
     * Built with a reference back to this task, so code that holds only the request can reach
     * isCancelled() through getTask().
     */
    private ConnectionRequest request;
    private RequestThread thread;
    /**
     * volatile because cancel() runs on a different thread from the worker that reads the flag in
     * execute and in the dispatcher.
     */
    protected volatile boolean cancelled = false;
    /**
     * Set only by startWithHandler, which refuses a second start once it is true.
     */
    protected boolean started = false;
    /**
     * Kept in a field so the finally block in execute can disconnect it and clear it.
     */
    private HttpURLConnection connection;


    public HttpTask() {
        request = new ConnectionRequest(this);
    }

    public void cancel() {
        this.cancelled = true;
    }

    /**
     * 执行请求任务
     *
     * @param url      the url for task
     * @param request  the request
     * @param listener the http response listener
     * @param handler  the handler to use
     * @param direct   为true时在当前线程直接回调listener，否则通过handler回调
     */
    protected void execute(String url, ConnectionRequest request, ConnectionListener listener, Handler handler, boolean direct) {
        // Cleared first so that the finally block disconnects only a connection opened by this
        // run.
        connection = null;
        request.url = url;
        ListenerDispatcher dispatcher = new ListenerDispatcher(listener, handler, direct);
        InputStream is = null;
        OutputStream os = null;
        try {
            connection = (HttpURLConnection) new URL(request.url).openConnection();
            connection.setConnectTimeout(request.connectTimeout);
            connection.setReadTimeout(request.readTimeout);
            connection.setDoInput(true);
            connection.setRequestMethod(request.method.toString());

            // followRedirects and useCaches may be null, and null leaves the connection's default
            // setting in place.
            if (request.followRedirects != null) {
                connection.setInstanceFollowRedirects(request.followRedirects);
            }
            if (request.useCaches != null) {
                connection.setUseCaches(request.useCaches);
            }
            // Asks the server to close the connection after the response instead of keeping it
            // alive; this is sent only on API level 14 and above.
            if (Build.VERSION.SDK_INT >= 14) {
                connection.setRequestProperty("Connection", "close");
            }
            // The first value of each header replaces any value already set under that name, and
            // later values are appended, so a list [a, b] is sent as both a and b.
            if (request.headers.getHeaders() != null) {
                for (Map.Entry<String, ArrayList<String>> header : request.headers.getHeaders().entrySet()) {
                    List<String> headerList = header.getValue();
                    if (headerList == null)
                        continue;
                    String headerName = header.getKey();
                    boolean rewrited = true;
                    for (String value : headerList) {
                        if (rewrited) {
                            rewrited = false;
                            connection.setRequestProperty(headerName, value);
                        } else {
                            connection.addRequestProperty(headerName, value);
                        }
                    }
                }
            }

            // Only POST and PUT send a body, and the first non-null source wins in the order body,
            // file, bodyStream; for other methods any body is ignored.
            boolean hasData = false;
            if (request.method == ESConnection.HttpMethod.POST || request.method == ESConnection.HttpMethod.PUT) {
                // 设置长度
                if (request.body != null) {
                    hasData = true;
                    // Fixed-length streaming mode sends a Content-Length of exactly this many
                    // bytes and streams the body rather than buffering it inside the connection.
                    connection.setFixedLengthStreamingMode(request.body.length);
                } else if (request.file != null) {
                    hasData = true;
                    // The file is not read here; writeRequest later streams it in chunks of
                    // writeBufferSize.
                    connection.setFixedLengthStreamingMode((int) request.file.length());

                } else if (request.bodyStream != null) {
                    hasData = true;
                    // 转换到data中
                    byte[] buffer = new byte[request.writeBufferSize];
                    int n;
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    while ((n = request.bodyStream.read(buffer)) != -1) {
                        baos.write(buffer, 0, n);
                    }
                    request.body = baos.toByteArray();
                    connection.setFixedLengthStreamingMode(request.body.length);
                }
            }

            if (hasData) {
                connection.setDoOutput(true);
                // getOutputStream opens the connection itself, so the later connect() call has no
                // further effect for requests that carry a body.
                os = new BufferedOutputStream(connection.getOutputStream());
            }

            // Writes the body and closes the stream; when there is no body, os is null and
            // writeRequest returns at once.
            dispatcher.writeRequest(os, request);
            // Returning here still runs the finally block, so streams are closed and the
            // connection is disconnected, but the cancelled task gets no listener event.
            if (request.getTask().isCancelled()) return;

            connection.connect();
            if (request.getTask().isCancelled()) return;

            int responseCode = connection.getResponseCode();
            String responseMessage = connection.getResponseMessage();
            Map<String, List<String>> headerFields = connection.getHeaderFields();
            // Multiple values of one response header are joined with commas; for example, two
            // Set-Cookie values "a=1" and "b=2" become "a=1,b=2".
            Map<String, String> responseHeaders = new HashMap<String, String>(0);
            for (Map.Entry<String, List<String>> field : headerFields.entrySet()) {
                String value = TextUtils.join(",", field.getValue());
                responseHeaders.put(field.getKey(), value);
            }

            dispatcher.dispatchResponse(responseCode, responseMessage, responseHeaders, request);
            // For a status of 400 or above, the body comes from getErrorStream, which can be null
            // when there is no body. An empty stream is used in that case, so readStream reports
            // no data and the task still ends with onConnected.
            if (isErrorStatus(responseCode)) {
                InputStream errorStream = connection.getErrorStream();
                is = new DelegatingInputStream(new BufferedInputStream(errorStream != null ? errorStream : new ByteArrayInputStream(new byte[0])));
            } else {
                is = new DelegatingInputStream(new BufferedInputStream(connection.getInputStream()));
            }

            // Each chunk that is read goes to onDataReceived; a cancel during reading throws,
            // lands in the catch below and is reported as a failure.
            dispatcher.readStream(is, request);
            dispatcher.dispatchConnected(request);
        } catch (Exception e) {
            e.printStackTrace();
            dispatcher.dispatchFailure(e, request);
        } finally {
            FileUtils.closeStream(is);
            FileUtils.closeStream(os);
            if (connection != null) {
                connection.disconnect();
                connection = null;
            }
        }
    }

    /**
     * 通过特定的handler，以别的线程执行请求
     */
    public boolean startWithHandler(String url, Handler handler, ConnectionListener listener) {
        // Refuses a second start, a cancelled task, an empty url, or a missing listener or
        // handler, returning false without changing the task.
        if (started || cancelled || TextUtils.isEmpty(url) || listener == null || handler == null)
            return false;
        started = true;
        thread = new RequestThread(url, request, listener, handler);
        thread.start();
        return true;
    }

    public boolean start2(String url, ConnectionListener listener) {
        // new Handler() binds to the Looper of the calling thread, so callbacks run on the thread
        // that called start2, and that thread needs a Looper.
        return this.startWithHandler(url, new Handler(), listener);
    }


    boolean isCancelled() {
        return cancelled;
    }

    public HttpTask addRequestHeader(String key, String value) {
        request.headers.putHeader(key, value);
        return this;
    }

    public HttpTask setHeaders(Map<String, String> headers) {
        request.headers.putHeaders(headers);
        return this;
    }

    public HttpTask setBody(byte[] body) {
        request.setData(body);
        return this;
    }

    public HttpTask setMethod(ESConnection.HttpMethod method) {
        request.setMethod(method);
        return this;
    }


    /**
     * 4xx and 5xx statuses count as errors: a 404 is read from getErrorStream, while a 302 is read
     * from getInputStream.
     */
    private boolean isErrorStatus(int statusCode) {
        return statusCode >= 400;
    }

    /**
     * Events arrive in the order execute produces them: onRequestSent for each written chunk, then
     * onResponseReceived, any number of onDataReceived calls, and finally onConnected. After an
     * error, onFailure ends the sequence.
     */
    interface ConnectionListener {
        /**
         * 当connection发生错误
         */
        void onFailure(Exception exp);

        /**
         * 当connection建立完成
         */
        void onConnected();

        /**
         * 发送成功一部分数据
         */
        void onRequestSent(int length);

        /**
         * 当下载到数据
         */
        void onDataReceived(byte[] data);

        /**
         * 当相应代码返回
         */
        void onResponseReceived(int responseCode, String responseMessage, Map<String, String> headers);
    }

    /**
     * 运行请求的线程
     */
    private class RequestThread extends Thread {

        private String url;
        private ConnectionRequest request;
        private ConnectionListener listener;
        private Handler handler;

        public RequestThread(String url, ConnectionRequest request, ConnectionListener listener, Handler handler) {
            this.url = url;
            this.request = request;
            this.listener = listener;
            this.handler = handler;
        }

        @Override
        public void run() {
            // direct is false, so every callback is posted to the handler instead of running on
            // this worker thread.
            HttpTask.this.execute(url, request, listener, handler, false);
        }
    }
}
