/*
 * Delivers the events of one request to its listener, either at once on the calling thread
 * (direct) or by wrapping each event in a DispatchMessage posted to a Handler. It also does the
 * blocking I/O around those events: writeRequest copies the body or file into the connection's
 * output stream and reports the lengths sent, and readStream copies the response into fresh byte
 * arrays and reports each chunk. In both modes a cancelled task gets no further callbacks: direct
 * calls check the flag before calling the listener, and posted messages check it again when they
 * run.
 */
package com.obvito.lib.ad.connection;

import android.os.Handler;
import android.os.Message;

import com.obvito.lib.ad.internal.FileUtils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

/**
 * 负责在主线程或者当前线程回调connection listener方法
 */
class ListenerDispatcher {

    private Handler handler;
    private HttpTask.ConnectionListener listener;
    /**
     * True calls the listener on the current thread; false posts each event through the handler.
     */
    private boolean direct;

    ListenerDispatcher(HttpTask.ConnectionListener listener, Handler handler, boolean direct) {
        this.handler = handler;
        this.listener = listener;
        this.direct = direct;
    }

    /**
     * Called once per chunk from readStream; data is a fresh copy, so it is still intact when a
     * queued message runs later.
     */
    private void dispatchData(byte[] data, ConnectionRequest request) {
        if (!direct) {
            // use handler
            DispatchMessage message = new DispatchMessage(request.getTask(), EventType.DataDownloaded, listener);
            message.setData(data);
            // Message.obtain(handler, runnable) sets the runnable as the message callback, so the
            // handler's Looper runs DispatchMessage.run on the handler's thread.
            sendMessage(Message.obtain(handler, message));
        } else if (!request.getTask().isCancelled()) {
            listener.onDataReceived(data);
        }
    }

    /**
     * sendToTarget can throw, for example when the message has no target; the exception is only
     * logged, so a lost callback does not abort the request.
     */
    private void sendMessage(Message msg) {
        try {
            msg.sendToTarget();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dispatchFailure(Exception error, ConnectionRequest request) {
        if (!direct) {
            // use handler
            DispatchMessage message = new DispatchMessage(request.getTask(), EventType.ConnectionFail, listener);
            message.setError(error);
            sendMessage(Message.obtain(handler, message));
        } else if (!request.getTask().isCancelled()) {
            listener.onFailure(error);
        }
    }


    public void readStream(InputStream is, ConnectionRequest request) throws Exception {
        if (is == null)
            return;

        int n;
        // The buffer is reused across reads, so each chunk is copied into an array of exactly n
        // bytes; for example, a 1000-byte read into a 4096-byte buffer yields a 1000-byte array.
        byte[] buffer = new byte[request.readBufferSize];
        while ((n = is.read(buffer)) != -1) {
            // Checked after each read and before dispatch, so a cancel stops the loop at the next
            // chunk by throwing to the catch block in execute.
            if (request.getTask().isCancelled()) {
                throw new Exception("canceled");
            }
            byte[] readBuf = new byte[n];
            System.arraycopy(buffer, 0, readBuf, 0, n);
            dispatchData(readBuf, request);
        }
    }

    /**
     * Nothing is written when os is null (no body); body takes priority over file, the same order
     * execute used to set the content length.
     */
    public void writeRequest(OutputStream os, ConnectionRequest request) throws Exception {
        if (os == null)
            return;
        if (request.body != null) {
            if (request.getTask().isCancelled()) {
                throw new Exception("canceled");
            }
            os.write(request.body);
            os.flush();
            // The whole byte array counts as a single sent event carrying its full length.
            if (!direct) {
                // use handler
                DispatchMessage message = new DispatchMessage(request.getTask(), EventType.RequestSended, listener);
                message.setSentLength(request.body.length);
                sendMessage(Message.obtain(handler, message));
            } else if (!request.getTask().isCancelled()) {
                listener.onRequestSent(request.body.length);
            }
        } else if (request.file != null) {
            // 复制文件
            FileInputStream is = new FileInputStream(request.file);
            try {
            int n;
            byte[] buffer = new byte[request.writeBufferSize];
            while ((n = is.read(buffer)) != -1) {
                if (request.getTask().isCancelled()) {
                    throw new Exception("canceled");
                }
                os.write(buffer, 0, n);
                // One onRequestSent per chunk with that chunk's size, so a 10000-byte file and a
                // 4096-byte buffer report 4096, 4096 and 1808.
                if (!direct) {
                    // use handler
                    DispatchMessage message = new DispatchMessage(request.getTask(), EventType.RequestSended, listener);
                    message.setSentLength(n);
                    sendMessage(Message.obtain(handler, message));
                } else if (!request.getTask().isCancelled()) {
                    listener.onRequestSent(n);
                }

            }
            os.flush();
            } finally {
                FileUtils.closeStream(is);
            }
        }
        // The output stream is closed here, once the whole body is written, before execute
        // connects and reads the response.
        FileUtils.closeStream(os);
    }

    /**
     * Called before the body is read, so listeners learn the status and headers before any
     * onDataReceived.
     */
    public void dispatchResponse(int responseCode, String responseMessage, Map<String, String> headers,
                                 ConnectionRequest request) {
        if (!direct) {
            // use handler
            DispatchMessage message = new DispatchMessage(request.getTask(), EventType.ResponseReceived, listener);
            message.setResponse(responseCode, responseMessage, headers);
            sendMessage(Message.obtain(handler, message));
        } else if (!request.getTask().isCancelled()) {
            listener.onResponseReceived(responseCode, responseMessage, headers);
        }
    }

    /**
     * Sent last, after readStream has reached the end of the response.
     */
    public void dispatchConnected(ConnectionRequest request) {
        if (!direct) {
            // use handler
            DispatchMessage message = new DispatchMessage(request.getTask(), EventType.ConnectionSuccess, listener);
            sendMessage(Message.obtain(handler, message));
        } else if (!request.getTask().isCancelled()) {
            listener.onConnected();
        }
    }


    /**
     * 事件类型
     */
    static enum EventType {
        /**
         * RequestSended is the event for onRequestSent.
         */
        ConnectionFail, ConnectionSuccess, DataDownloaded, ResponseReceived, RequestSended
    }

    /**
     * 通过消息方式调用listener
     */
    class DispatchMessage implements Runnable {

        /**
         * Besides type, each message fills only the fields its event needs: data, error, response
         * fields or sentLength.
         */
        private EventType type;
        private HttpTask.ConnectionListener listener;
        private byte[] data;
        private Exception error;
        private int responseCode;
        private String responseMessage;
        private Map<String, String> headers;
        private int sentLength;
        private HttpTask task;

        public DispatchMessage(HttpTask task, EventType type, HttpTask.ConnectionListener listener) {
            this.task = task;
            this.type = type;
            this.listener = listener;
        }

        public void setData(byte[] data) {
            this.data = data;
        }

        public void setError(Exception error) {
            this.error = error;
        }

        public void setSentLength(int sentLength) {
            this.sentLength = sentLength;
        }

        public void setResponse(int responseCode, String responseMessage, Map<String, String> headers) {
            this.responseCode = responseCode;
            this.headers = headers;
            this.responseMessage = responseMessage;
        }

        @Override
        public void run() {
            // Checked when the message runs, not when it is posted, so events already queued when
            // cancel() is called are dropped.
            if (task.isCancelled())
                return;
            switch (type) {
                case ConnectionFail:
                    listener.onFailure(error);
                    break;
                case ConnectionSuccess:
                    listener.onConnected();
                    break;
                case DataDownloaded:
                    listener.onDataReceived(data);
                    break;
                case ResponseReceived:
                    listener.onResponseReceived(responseCode, responseMessage, headers);
                    break;
                // The switch has no default, and each EventType has its own case.
                case RequestSended:
                    listener.onRequestSent(sentLength);
            }
        }
    }

}
