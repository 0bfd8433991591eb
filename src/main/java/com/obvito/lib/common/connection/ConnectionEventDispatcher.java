/*
 * Turns the stages of one HTTP exchange into ConnectionListener callbacks, and also performs the
 * body upload and response download so that each chunk can be reported. Each event goes straight
 * to the listener when sync is true; otherwise it is packed into a DispatchTask and posted to the
 * handler, whose thread runs it later. Cancellation is checked before a direct callback and again
 * inside DispatchTask.run, so a task cancelled while events are queued gets none of them.
 * readStream and writeRequest throw an exception with message "canceled", which the caller turns
 * into a failure event that the same check then suppresses.
 */
package com.obvito.lib.common.connection;

import android.os.Handler;
import android.os.Message;

import com.obvito.lib.utils.ESFileUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * 广播事件
 *
 */
class ConnectionEventDispatcher {
    /**
     * Target for posted DispatchTasks in async mode; its thread is where the listener callbacks
     * run.
     */
    private Handler handler;
    private HttpTask.ConnectionListener listener;
    /**
     * Fixed for the life of the dispatcher; every dispatch method uses it to choose between a
     * direct call and posting.
     */
    private boolean sync;

    /**
     * When sync is true, listener callbacks run directly on the calling thread. When it is false,
     * each event is wrapped in a DispatchTask and posted to handler. WorkerThread always passes
     * false.
     */
    ConnectionEventDispatcher(HttpTask.ConnectionListener listener, Handler handler, boolean sync) {
        this.handler = handler;
        this.listener = listener;
        this.sync = sync;
    }

    /**
     * Reports one downloaded chunk; only readStream calls it, once per successful read.
     */
    private void dispatchData(byte[] data, RequestConfig requestConfig) {
        if (!this.sync) {
            DispatchTask dispatchTask = new DispatchTask(requestConfig.getTask(), ConnectionEventDispatcher.EventType.DataDownloaded, this.listener);
            dispatchTask.setData(data);
            Message message = Message.obtain(this.handler, dispatchTask);
            this.sendMessage(message);
        } else if (!requestConfig.getTask().isCancelled()) {
            this.listener.onDataReceived(data);
        }

    }

    /**
     * Any exception thrown while posting is printed and swallowed, so a failed post loses that one
     * event but never aborts the transfer.
     */
    private void sendMessage(Message msg) {
        try {
            msg.sendToTarget();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Called from the caller's catch block for any exception, including the "canceled" ones thrown
     * here; the cancel check, in sync mode and in DispatchTask.run, keeps a cancelled task from
     * seeing this failure.
     */
    public void dispatchFailure(Exception e, RequestConfig requestConfig) {
        if (!this.sync) {
            DispatchTask dispatchTask = new DispatchTask(requestConfig.getTask(), ConnectionEventDispatcher.EventType.ConnectionFail, this.listener);
            dispatchTask.setError(e);
            Message message = Message.obtain(this.handler, dispatchTask);
            this.sendMessage(message);
        } else if (!requestConfig.getTask().isCancelled()) {
            this.listener.onConnectionFail(e);
        }

    }

    /**
     * Pushes the response body to the listener chunk by chunk until the end of the stream; a null
     * stream is treated as an empty body.
     */
    public void readStream(InputStream stream, RequestConfig requestConfig) throws Exception {
        if (stream == null) {
            return;
        }

        // Chunk size comes from the request config, so each onDataReceived carries at most
        // readBufferSize bytes.
        byte[] buffer = new byte[requestConfig.readBufferSize];

        while (true) {
            int bytesRead = stream.read(buffer);
            if (bytesRead == -1) {
                return;
            }

            // Checked after each read, so a cancel takes effect at the next chunk boundary and the
            // chunk just read is dropped.
            if (requestConfig.getTask().isCancelled()) {
                throw new Exception("canceled");
            }

            // A fresh array is needed for each chunk because the next read reuses buffer while a
            // posted DispatchTask may still hold the earlier data. For example, with
            // readBufferSize 4096 and a read of 1000 bytes, the listener gets a 1000-byte array.
            byte[] data = new byte[bytesRead];
            System.arraycopy(buffer, 0, data, 0, bytesRead);
            this.dispatchData(data, requestConfig);
        }
    }

    /**
     * Uploads the request body, preferring the in-memory body over the file; with neither, nothing
     * is written and the stream is only closed. A null stream, which is what a method without a
     * body gets, returns at once.
     */
    public void writeRequest(OutputStream stream, RequestConfig requestConfig) throws Exception {
        if (stream == null) {
            return;
        }

        if (requestConfig.body != null) {
            if (requestConfig.getTask().isCancelled()) {
                throw new Exception("canceled");
            }

            //直接输出数据
            stream.write(requestConfig.body);
            // The whole body goes out in one write, so only one RequestSended event is raised,
            // carrying the full length.
            stream.flush();
            if (!this.sync) {
                DispatchTask dispatchTask = new DispatchTask(requestConfig.getTask(), ConnectionEventDispatcher.EventType.RequestSended, this.listener);
                dispatchTask.setSentBytes(requestConfig.body.length);
                Message message = Message.obtain(this.handler, dispatchTask);
                this.sendMessage(message);
            } else if (!requestConfig.getTask().isCancelled()) {
                this.listener.onRequestSent(requestConfig.body.length);
            }
        } else if (requestConfig.file != null) {
            //输出文件数据
            FileInputStream source = new FileInputStream(requestConfig.file);
            try {

            // For files, progress is reported per chunk: onRequestSent receives the bytes of that
            // chunk, not a running total. A 10000-byte file with writeBufferSize 4096 yields 4096,
            // 4096 and 1808.
            byte[] buffer = new byte[requestConfig.writeBufferSize];

            while (true) {
                int bytesRead = source.read(buffer);
                if (bytesRead == -1) {
                    break;
                }

                // Cancellation is checked before each chunk is written, so no further bytes go out
                // once the flag is seen.
                if (requestConfig.getTask().isCancelled()) {
                    throw new Exception("canceled");
                }

                stream.write(buffer, 0, bytesRead);
                if (!this.sync) {
                    DispatchTask dispatchTask = new DispatchTask(requestConfig.getTask(), ConnectionEventDispatcher.EventType.RequestSended, this.listener);
                    dispatchTask.setSentBytes(bytesRead);
                    Message message = Message.obtain(this.handler, dispatchTask);
                    this.sendMessage(message);
                } else if (!requestConfig.getTask().isCancelled()) {
                    this.listener.onRequestSent(bytesRead);
                }
            }

            stream.flush();
            } finally {
                // The file stream is closed even when a write fails or the cancel exception is
                // thrown.
                ESFileUtils.closeStream(source);
            }
        }
        // Reached only when no exception propagated from the writes above.
        ESFileUtils.closeStream(stream);
    }

    /**
     * Carries the status code, the message and the headers that the caller has already joined into
     * single strings.
     */
    public void dispatchResponse(int responseCode, String responseMessage, Map<String, String> headers, RequestConfig requestConfig) {
        if (!this.sync) {
            DispatchTask dispatchTask = new DispatchTask(requestConfig.getTask(), ConnectionEventDispatcher.EventType.ResponseReceived, this.listener);
            dispatchTask.setResponse(responseCode, responseMessage, headers);
            Message message = Message.obtain(this.handler, dispatchTask);
            this.sendMessage(message);
        } else if (!requestConfig.getTask().isCancelled()) {
            this.listener.onResponseReceived(responseCode, responseMessage, headers);
        }

    }

    /**
     * Raised only after readStream returned normally, so success is posted after the last data
     * chunk.
     */
    public void dispatchSuccess(RequestConfig requestConfig) {
        if (!this.sync) {
            DispatchTask dispatchTask = new DispatchTask(requestConfig.getTask(), EventType.ConnectionSuccess, this.listener);
            Message message = Message.obtain(this.handler, dispatchTask);
            this.sendMessage(message);
        } else if (!requestConfig.getTask().isCancelled()) {
            this.listener.onConnectionSuccess();
        }

    }

    /**
     * Selects which listener method DispatchTask.run calls; RequestSended maps to onRequestSent.
     */
    static enum EventType {
        ConnectionFail,
        ConnectionSuccess,
        DataDownloaded,
        ResponseReceived,
        RequestSended;

        private EventType() {
        }
    }

    /**
     * Snapshot of one event: only the fields that match type are set, and the rest keep their
     * defaults of null or 0.
     */
    class DispatchTask implements Runnable {
        private HttpTask connection;
        private ConnectionEventDispatcher.EventType type;
        private byte[] data;
        private Exception error;
        private HttpTask.ConnectionListener listener;
        private int responseCode;
        private Map<String, String> headers;
        private String responseMessage;
        private int sentBytes;

        public DispatchTask(HttpTask connection, ConnectionEventDispatcher.EventType type, HttpTask.ConnectionListener listener) {
            this.connection = connection;
            this.type = type;
            this.listener = listener;
        }

        public void setData(byte[] data) {
            this.data = data;
        }

        public void setError(Exception error) {
            this.error = error;
        }

        public void setSentBytes(int sentBytes) {
            this.sentBytes = sentBytes;
        }

        public void setResponse(int responseCode, String responseMessage, Map<String, String> headers) {
            this.responseCode = responseCode;
            this.headers = headers;
            this.responseMessage = responseMessage;
        }

        /**
         * Runs on the handler thread and rereads the task's cancelled flag at delivery time, so
         * events posted before a cancel are dropped if they have not run yet.
         */
        public void run() {
            if (!this.connection.isCancelled()) {
                switch (this.type) {
                    case ConnectionFail:
                        this.listener.onConnectionFail(this.error);
                        break;
                    case ConnectionSuccess:
                        this.listener.onConnectionSuccess();
                        break;
                    case DataDownloaded:
                        this.listener.onDataReceived(this.data);
                        break;
                    case ResponseReceived:
                        this.listener.onResponseReceived(this.responseCode, this.responseMessage, this.headers);
                        break;
                    case RequestSended:
                        this.listener.onRequestSent(this.sentBytes);
                }
            }

        }
    }
}
