package com.obvito.lib.common.connection;

import java.io.File;
import java.io.InputStream;

/**
 * HTTP 请求参数. Owned by one HttpTask, which it points back to so the transfer can check
 * isCancelled(). Of body, file and bodyStream, the first one set is sent (POST/PUT only).
 */
class RequestConfig {
    private final HttpTask task;
    String url;
    int connectTimeout = 30000;
    int readTimeout = 30000;
    ESConnection.HttpMethod method = ESConnection.HttpMethod.GET;
    /**
     * null keeps the HttpURLConnection default.
     */
    Boolean followRedirects;
    Boolean useCaches;
    final RequestHeaders headers = new RequestHeaders();
    byte[] body;
    File file;
    InputStream bodyStream;
    /**
     * Both must be at least 1 (see ConnectionEventDispatcher.readStream).
     */
    int writeBufferSize = 4096;
    int readBufferSize = 4096;

    RequestConfig(HttpTask task) {
        this.task = task;
    }

    HttpTask getTask() {
        return task;
    }

    void setBody(byte[] body) {
        this.body = body;
    }

    void setMethod(ESConnection.HttpMethod method) {
        this.method = method == null ? ESConnection.HttpMethod.GET : method;
    }
}
