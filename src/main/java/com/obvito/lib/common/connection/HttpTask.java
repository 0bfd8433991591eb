/*
 * Performs one HTTP request over HttpURLConnection and reports its progress through a
 * ConnectionListener. The builder methods fill a RequestConfig owned by the task. startWithHandler
 * then runs execute on a new WorkerThread, which configures the connection, sends the body through
 * ConnectionEventDispatcher, reads the status and headers, streams the body and finally
 * disconnects. Events are posted to the given Handler, so listener code runs on that handler's
 * thread rather than on the worker. cancel only sets a flag that the worker and handler sides
 * poll, and a task can be started once.
 */
package com.obvito.lib.common.connection;

import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.obvito.lib.utils.ESFileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * HTTP 任务
 *
 */
class HttpTask {
    /**
     * Reset to null at the start and end of execute, so it is non-null only while a request is
     * running.
     */
    private HttpURLConnection connection;
    private WorkerThread workerThread;
    /**
     * Volatile because cancel may be called from any thread while the worker and handler threads
     * read it.
     */
    protected volatile boolean cancelled = false;
    /**
     * Set on the first successful start and never cleared, so a second start is refused.
     */
    protected boolean started = false;
    private RequestConfig request;

    public HttpTask() {
        // The config keeps a reference back to this task, so the dispatcher can reach isCancelled
        // through getTask.
        this.request = new RequestConfig(this);
    }

    public void cancel() {
        this.cancelled = true;
    }


    /**
     * 执行任务
     *
     * @param url     请求 url
     * @param request HTTP 请求参数
     */
    protected void execute(String url, RequestConfig request, ConnectionListener listener, Handler handler, boolean sync) {
        // Runs on the worker thread. Every exception, including the dispatcher's "canceled" one,
        // ends up in dispatchFailure, and the finally block disconnects on every path.
        this.connection = null;
        request.url = url;

        ConnectionEventDispatcher dispatcher = new ConnectionEventDispatcher(listener, handler, sync);

        DelegatingInputStream inputStream = null;
        BufferedOutputStream outputStream = null;
        try {
            URL requestUrl = new URL(request.url);
            this.connection = (HttpURLConnection) requestUrl.openConnection();
            this.connection.setConnectTimeout(request.connectTimeout);
            this.connection.setReadTimeout(request.readTimeout);
            this.connection.setDoInput(true);
            this.connection.setRequestMethod(request.method.toString());

            if (null != request.followRedirects) {
                this.connection.setInstanceFollowRedirects(request.followRedirects);
            }
            if (null != request.useCaches) {
                connection.setUseCaches(request.useCaches);
            }

            // Asks the server to close the connection after this exchange instead of keeping it
            // alive for reuse.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                this.connection.setRequestProperty("Connection", "close");
            }

            if (request.headers.getHeaders() != null) {
                for (Map.Entry<String, ArrayList<String>> header : request.headers.getHeaders().entrySet()) {
                    List<String> values = header.getValue();
                    if (values == null) {
                        continue;
                    }

                    String key = header.getKey();
                    // The first value replaces any header of that name already set on the
                    // connection, and later values are appended, so a name with two values is sent
                    // twice.
                    boolean first = true;
                    for (String value : values) {
                        if (first) {
                            this.connection.setRequestProperty(key, value);
                            first = false;
                        } else {
                            this.connection.addRequestProperty(key, value);
                        }
                    }
                }
            }

            // Fixed-length streaming needs the body size before the output stream is opened, so
            // each body source is sized here. Other methods never get an output stream and send no
            // body even if one was set.
            boolean hasBody = false;
            //只有 POST/PUT 有请求发送
            if (request.method == ESConnection.HttpMethod.POST || request.method == ESConnection.HttpMethod.PUT) {
                if (request.body != null) {
                    this.connection.setFixedLengthStreamingMode(request.body.length);
                    hasBody = true;
                } else if (request.file != null) {
                    this.connection.setFixedLengthStreamingMode(((int)request.file.length()));
                    hasBody = true;
                } else if (request.bodyStream != null) {
                    // A body stream has no known length, so it is read fully into memory and
                    // stored as request.body, which writeRequest then sends like any in-memory
                    // body. With writeBufferSize 4096, a 10000-byte stream is read as 4096, 4096
                    // and 1808 before -1.
                    byte[] buffer = new byte[request.writeBufferSize];
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    while (true) {
                        int bytesRead = request.bodyStream.read(buffer);
                        if (bytesRead == -1) {
                            request.body = baos.toByteArray();
                            this.connection.setFixedLengthStreamingMode(request.body.length);
                            hasBody = true;
                            break;
                        }
                        baos.write(buffer, 0, bytesRead);
                    }
                }
            }

            if (hasBody) {
                this.connection.setDoOutput(true);
                outputStream = new BufferedOutputStream(this.connection.getOutputStream());
            }

            // When outputStream is null, writeRequest returns without writing anything.
            dispatcher.writeRequest(outputStream, request);

            // A cancel noticed here or after connect ends the request silently: no callback is
            // sent, and only the finally cleanup runs.
            if (request.getTask().isCancelled()) {
                return;
            }

            this.connection.connect();
            if (request.getTask().isCancelled()) {
                return;
            }

            //响应头信息
            int responseCode = this.connection.getResponseCode();
            String responseMessage = this.connection.getResponseMessage();
            Map<String, List<String>> headerFields = this.connection.getHeaderFields();
            // Multiple values of one header are joined with commas into a single string, so two
            // values a=1 and b=2 become "a=1,b=2".
            Map<String, String> headers = new HashMap<>(0);
            for (Map.Entry<String, List<String>> header : headerFields.entrySet()) {
                String join = TextUtils.join(",", header.getValue());
                headers.put(header.getKey(), join);
            }
            dispatcher.dispatchResponse(responseCode, responseMessage, headers, request);

            //响应正文
            if (isErrorCode(responseCode)) {
                // Statuses of 400 and above carry their body on the error stream. When there is
                // none, an empty stream is used instead, so readStream ends at once and success is
                // still dispatched.
                InputStream errorStream = this.connection.getErrorStream();
                if (errorStream == null) {
                    errorStream = new ByteArrayInputStream(new byte[0]);
                }
                // DelegatingInputStream ignores close, so closing it in finally leaves the
                // buffered stream open; the connection is released by disconnect.
                inputStream = new DelegatingInputStream(new BufferedInputStream(errorStream));
            } else {
                inputStream = new DelegatingInputStream(new BufferedInputStream(this.connection.getInputStream()));
            }

            dispatcher.readStream(inputStream, request);
            // Success is dispatched for error status codes as well, so the listener tells them
            // apart by the code it received in onResponseReceived.
            dispatcher.dispatchSuccess(request);
        } catch (Exception e) {
            e.printStackTrace();
            dispatcher.dispatchFailure(e, request);
        } finally {
            // Runs on every path, including the silent returns on cancel.
            ESFileUtils.closeStream(inputStream);
            ESFileUtils.closeStream(outputStream);
            if (this.connection != null) {
                this.connection.disconnect();
                this.connection = null;
            }
        }
    }

    /**
     * 执行异步任务
     *
     * @param url          url
     * @param handler      事件处理
     * @param connListener 事件监听器
     * @return 是否开启成功
     */
    public boolean startWithHandler(String url, Handler handler, ConnectionListener connListener) {
        // Refuses to start a second time, after cancel, or without a url, a listener or a handler;
        // false means no thread was created.
        if (this.started || this.cancelled || TextUtils.isEmpty(url) || connListener == null || handler == null) {
            return false;
        }

        this.started = true;
        this.workerThread = new WorkerThread(url, this.request, connListener, handler);
        // The worker always calls execute with sync false, so every event goes through the
        // handler.
        this.workerThread.start();
        return true;
    }

    public boolean start(String url, ConnectionListener connListener) {
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the main thread.
        return this.startWithHandler(url, new Handler(), connListener);
    }

    boolean isCancelled() {
        return this.cancelled;
    }

    private boolean isErrorCode(int responseCode) {
        // Any code of 400 or more, including 5xx, selects the error stream.
        return responseCode >= 400;
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    /// 请求设置

    /**
     * 添加 HTTP 头
     *
     * @param name  Header 名称
     * @param value Header 值
     * @return 当前任务
     */
    public HttpTask addHeader(String name, String value) {
        // RequestHeaders replaces an earlier value stored under the same name and silently drops
        // Content-Length.
        this.request.headers.addHeader(name, value);
        return this;
    }


    /**
     * 添加多个 HTTP 头
     *
     * @param headers 多个 header
     * @return 当前任务
     */
    public HttpTask addHeaders(Map<String, String> headers) {
        this.request.headers.addHeaders(headers);
        return this;
    }

    /**
     * 设置请求正文
     *
     * @param body 正文
     * @return 当前任务
     */
    public HttpTask setBody(byte[] body) {
        // A body set here takes priority over a file in writeRequest, and it is sent only for POST
        // and PUT.
        this.request.setBody(body);
        return this;
    }

    /**
     * 设置 HTTP 方法
     *
     * @param method HTTP 方法
     * @return 当前对象
     */
    public HttpTask setMethod(ESConnection.HttpMethod method) {
        this.request.setMethod(method);
        return this;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////
    /// 事件监听器

    interface ConnectionListener {
        /**
         * Receives exceptions thrown anywhere in execute, but is never called for a cancelled
         * task.
         */
        void onConnectionFail(Exception error);

        void onConnectionSuccess();

        /**
         * Called once per chunk with a fresh array of at most readBufferSize bytes.
         */
        void onDataReceived(byte[] data);

        /**
         * Header values arrive comma-joined, and this is called before any body data.
         */
        void onResponseReceived(int responseCode, String responseMessage, Map<String, String> headers);

        /**
         * 发送请求数据
         *
         * @param sentBytes 已经发送字节数
         */
        void onRequestSent(int sentBytes);
    }

    ////////////////////////////////////////////////////////////////////////////////////////
    private class WorkerThread extends Thread {
        private String url;
        private RequestConfig requestConfig;
        private ConnectionListener listener;
        private Handler handler;

        public WorkerThread(String url, RequestConfig requestConfig, ConnectionListener listener, Handler handler) {
            this.url = url;
            this.requestConfig = requestConfig;
            this.listener = listener;
            this.handler = handler;
        }

        public void run() {
            // Passes the task's own RequestConfig, so execute writes the url into that same
            // object.
            HttpTask.this.execute(this.url, this.requestConfig, this.listener, this.handler, false);
        }
    }
}
