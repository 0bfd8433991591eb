/*
 * Performs one blocking HTTP request with HttpURLConnection and keeps the status, the lowercased
 * response headers and the response body. startSync sets the method, timeouts and headers,
 * connects, and writes the body if one is set. It then streams the response through
 * createOutputStream and storeBody, which subclasses override together to change where the bytes
 * go. Any IOException is stored, passed to onRequestError and reported as false. The connection is
 * disconnected in every case.
 */
package com.obvito.lib.connection;

import androidx.annotation.WorkerThread;

import com.obvito.lib.utils.ESMapUtils;
import com.obvito.lib.utils.ESUtils;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ESHttpConnection extends ESConnection {

    protected final String url;

    protected Method method = Method.GET;
    /**
     * Stays -1 until a status line has been read.
     */
    private int responseCode = -1;
    /**
     * The request body to send, replaced by the response body
     */
    protected byte[] body;

    private ProgressListener progressListener;
    private int delaySecondsForTest = 0;
    /**
     * Created lazily by the add methods, and stays null when no header was added.
     */
    private Map<String, String> requestHeaders;
    /**
     * Keys are stored lowercased, so lookups lowercase the key too. Null until a response
     * completes.
     */
    private Map<String, List<String>> responseHeaders;

    /**
     * @param url Request to the url
     */
    public ESHttpConnection(final String url) {
        this.url = url;
    }

    public void addRequestHeader(String key, String value) {
        if (requestHeaders == null)
            requestHeaders = new HashMap<>();
        requestHeaders.put(key, value);
    }

    public void addRequestHeaders(Map<String, String> headers) {
        if (requestHeaders == null)
            requestHeaders = new HashMap<>();
        ESMapUtils.merge(requestHeaders, headers, true);
    }

    public byte[] getBody() {
        return this.body;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseHeaderValue(String key) {
        List<String> values = responseHeaders != null ? responseHeaders.get(key.toLowerCase()) : null;
        // Returns the first value, or an empty string when the header is missing or no response
        // has been read.
        return (values == null || values.isEmpty()) ? "" : values.get(0);
    }

    public List<String> getResponseHeaderValues(String key) {
        List<String> values = responseHeaders != null ? responseHeaders.get(key.toLowerCase()) : null;
        // Gives a new empty list when the header is missing.
        return ESUtils.ifNull(values, new ArrayList<String>());
    }

    public String getUrlString() {
        return url;
    }

    protected OutputStream createOutputStream() throws IOException {
        return new ByteArrayOutputStream();
    }

    protected void storeBody(OutputStream os) throws IOException {
        // Assumes the stream came from the default createOutputStream, so overriding one of these
        // two methods requires overriding the other.
        this.body = ((ByteArrayOutputStream) os).toByteArray();
    }

    public void setBody(byte[] body) {
        this.body = body;
    }

    /**
     * 暂停几秒之后开始请求(测试用途)
     */
    public void setDelaySecondsForTest(int delaySecondsForTest) {
        this.delaySecondsForTest = delaySecondsForTest;
    }

    public void setMethod(Method method) {
        this.method = method;
    }

    public void setProgressListener(ProgressListener listener) {
        this.progressListener = listener;
    }

    @WorkerThread
    @Override
    public boolean startSync() {
        InputStream inputStream = null;
        HttpURLConnection manager = null;

        running = true;
        // The delay applies only when ESUtils.isDebug returns true; an interrupt just ends the
        // sleep early.
        if (this.delaySecondsForTest > 0 && ESUtils.isDebug()) {
            try {
                Thread.sleep(this.delaySecondsForTest * 1000);
            } catch (InterruptedException e) {
            }
        }
        try {
            // Gets a connection that we can use to send an HTTP request to
            manager = (HttpURLConnection) new URL(url).openConnection();
            manager.setRequestMethod(method.toString());

            // set the connection timeout value to 30 seconds (30000 milliseconds)
            manager.setConnectTimeout(30000);
            manager.setReadTimeout(30000);
            manager.setDoInput(true);
            // Only POST opens the output side for a request body.
            manager.setDoOutput(method == Method.POST);
            manager.setUseCaches(false);

            if (this.requestHeaders != null) {
                for (String key : requestHeaders.keySet()) {
                    manager.setRequestProperty(key, requestHeaders.get(key));
                }
            }

            // Connect to the web server
            manager.connect();

            // Post data
            if (this.body != null) {
                DataOutputStream dos = new DataOutputStream(manager.getOutputStream());
                dos.write(this.body);
                dos.flush();
                dos.close();
            }

            // Create an InputStream in order to extract the response object
            responseCode = manager.getResponseCode();
            inputStream = manager.getInputStream();
            final long contentLength = manager.getContentLength();
            byte[] bytes = new byte[4096];

            // Clearing body drops the request bytes. Afterwards body holds only the response, or
            // stays null if storeBody does not set it.
            body = null;
            OutputStream os = createOutputStream();
            try {
                long readBytes = 0;
                for (int count; -1 != (count = inputStream.read(bytes)); ) {
                    os.write(bytes, 0, count);
                    // Progress is reported only when the server sends a length; for 2048 of 8192
                    // bytes it reports 0.25. Without a length, getContentLength gives -1 and no
                    // progress is sent.
                    if (progressListener != null && contentLength > 0) {
                        readBytes += count;
                        progressListener.onProgress((float) readBytes / contentLength);
                    }
                }
                os.flush();
                storeBody(os);
            } finally {
                os.close();
            }

            responseHeaders = new HashMap<>();
            for (Map.Entry<String, List<String>> header : manager.getHeaderFields().entrySet()) {
                // The status line appears under a null key and is skipped.
                if (header.getKey() == null)
                    continue;
                responseHeaders.put(header.getKey().toLowerCase(), header.getValue());
            }
        } catch (IOException exception) {
            this.exception = exception;
            onRequestError();
            return false;
        } finally {
            // Runs on success and failure alike, including the early return from the catch.
            running = false;
            if (manager != null) {
                manager.disconnect();
            }
        }
        return true;
    }

    protected void onRequestError() {
    }

    public enum Method {
        GET,
        POST,
    }

    public interface ProgressListener {
        public void onProgress(float v);
    }
}
