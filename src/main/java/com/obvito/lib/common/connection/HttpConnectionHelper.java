/*
 * Writes an HTTP request body, reads the response in chunks and reports each stage to a
 * ConnectionListener. Every report takes one of two routes: with directCallback it calls the
 * listener on the current thread, otherwise it wraps the event in a ResultDispatcher and posts it
 * to the Handler, so the listener runs on that handler's thread. Cancellation is checked before
 * each write and read, which throw an exception with the message "canceled", and again before each
 * callback, including when a queued dispatcher finally runs. The helper keeps no per-request
 * state; the request, buffers and body come from the RequestConfig passed to each method.
 */
package com.obvito.lib.common.connection;

import android.os.Handler;
import android.os.Message;

import com.obvito.lib.utils.ESFileUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

class HttpConnectionHelper {
    /**
     * Each constant names one listener callback, and ResultDispatcher.run maps it to the matching
     * method.
     */
    enum Type {
        ConnectionFail, ConnectionSuccess, DataDownloaded, ResponseReceived, RequestSended
    }

    private Handler handler;
    private ConnectionRequest.ConnectionListener listener;
    /**
     * True means listener calls happen inline on the calling thread; false means they are posted
     * through handler.
     */
    private boolean directCallback;

    HttpConnectionHelper(ConnectionRequest.ConnectionListener listener, Handler handler, boolean directCallback) {
        this.handler = handler;
        this.listener = listener;
        this.directCallback = directCallback;
    }

    /**
     * A byte-array body takes precedence over a file; when both are null nothing is written, but
     * the output stream is still closed.
     */
    public void writeRequest(OutputStream output, RequestConfig config) throws Exception {
        // A null stream returns at once, without writing, reporting or closing anything.
        if (output == null) {
            return;
        }

        if (config.body != null) {
            if (config.getRequest().isCanceled()) {
                throw new Exception("canceled");
            }
            output.write(config.body);
            output.flush();
            if (!directCallback) {
                ResultDispatcher dispatcher = new ResultDispatcher(config.getRequest(), Type.RequestSended, listener);
                // The whole body is reported as one sent event with its full length.
                dispatcher.setSentBytes(config.body.length);
                sendMessage(Message.obtain(handler, dispatcher));
            } else {
                if (!config.getRequest().isCanceled()) {
                    listener.onRequestSent(config.body.length);
                }
            }
        } else {
            File file = config.file;
            if (file != null) {
                FileInputStream input = new FileInputStream(file);
                try {
                // Each chunk read is reported separately, for example a 10000-byte file with a
                // 4096-byte buffer gives events of 4096, 4096 and 1808.
                byte[] data = new byte[config.uploadBufferSize];

                while (true) {
                    int readLen = input.read(data);
                    if (readLen == -1) {
                        break;
                    }
                    // Checked after each read and before the write, so a canceled upload stops
                    // within one chunk.
                    if (config.getRequest().isCanceled()) {
                        throw new Exception("canceled");
                    }
                    output.write(data, 0, readLen);
                    if (!directCallback) {
                        ResultDispatcher dispatcher = new ResultDispatcher(config.getRequest(), Type.RequestSended, listener);
                        dispatcher.setSentBytes(readLen);
                        sendMessage(Message.obtain(handler, dispatcher));
                    } else {
                        if (!config.getRequest().isCanceled()) {
                            listener.onRequestSent(readLen);
                        }
                    }

                }
                output.flush();
                } finally {
                    // The file stream is closed even when cancellation or a write error escapes
                    // the loop.
                    ESFileUtils.closeStream(input);
                }
            }
        }
        ESFileUtils.closeStream(output);
    }

    public void notifyFail(Exception e, RequestConfig config) {
        if (!directCallback) {
            ResultDispatcher dispatcher = new ResultDispatcher(config.getRequest(), Type.ConnectionFail, listener);
            dispatcher.setError(e);
            sendMessage(Message.obtain(handler, dispatcher));
        } else {
            if (!config.getRequest().isCanceled()) {
                listener.onConnectionFailed(e);
            }
        }
    }

    public void notifyResponse(int responseCode, String responseMessage, Map<String, String> headers, RequestConfig config) {
        if (!directCallback) {
            ResultDispatcher dispatcher = new ResultDispatcher(config.getRequest(), Type.ResponseReceived, listener);
            dispatcher.setResponse(responseCode, responseMessage, headers);
            sendMessage(Message.obtain(handler, dispatcher));
        } else {
            if (!config.getRequest().isCanceled()) {
                listener.onResponseReceived(responseCode, responseMessage, headers);
            }
        }
    }

    /**
     * Delivers the body as a series of onDataReceived chunks; a null stream returns without
     * reporting anything.
     */
    public void readResponse(InputStream inStream, RequestConfig config) throws Exception {
        if (inStream == null) {
            return;
        }
        byte[] data = new byte[config.downloadBufferSize];
        while (true) {
            int readLen = inStream.read(data);
            if (readLen == -1) {
                break;
            }
            if (config.getRequest().isCanceled()) {
                throw new Exception("canceled");
            }
            // The read buffer is reused on the next pass, and a posted dispatcher may run after
            // that, so each chunk gets its own exact-size copy.
            byte[] buf = new byte[readLen];
            System.arraycopy(data, 0, buf, 0, readLen);
            notifyData(buf, config);
        }
    }

    private void notifyData(byte[] data, RequestConfig config) {
        if (!directCallback) {
            ResultDispatcher dispatcher = new ResultDispatcher(config.getRequest(), Type.DataDownloaded, listener);
            dispatcher.setData(data);
            sendMessage(Message.obtain(handler, dispatcher));
        } else {
            if (!config.getRequest().isCanceled()) {
                listener.onDataReceived(data);
            }
        }
    }

    public void notifySuccess(RequestConfig config) {
        if (!directCallback) {
            ResultDispatcher dispatcher = new ResultDispatcher(config.getRequest(), Type.ConnectionSuccess, listener);
            sendMessage(Message.obtain(handler, dispatcher));
        } else {
            if (!config.getRequest().isCanceled()) {
                listener.onConnectionSuccess();
            }
        }
    }

    /**
     * Carries only the fields that its type needs; the others keep their defaults of 0 or null, so
     * a type must be paired with the matching setter.
     */
    class ResultDispatcher implements Runnable {
        private ConnectionRequest request;
        private Type type;
        private int responseCode;
        private String responseMessage;
        private byte[] data;
        private Map<String, String> headers;
        private int sentBytes;
        private Exception error;
        private ConnectionRequest.ConnectionListener listener;

        public ResultDispatcher(ConnectionRequest request, Type type, ConnectionRequest.ConnectionListener listener) {
            this.request = request;
            this.type = type;
            this.listener = listener;
        }

        public void setError(Exception e) {
            this.error = e;
        }

        @Override
        public void run() {
            // Checked again at run time because the request can be canceled between posting and
            // the handler running it.
            if (request.isCanceled()) {
                return;
            }
            switch (type) {
                case ConnectionFail:
                    listener.onConnectionFailed(error);
                    break;
                case ConnectionSuccess:
                    listener.onConnectionSuccess();
                    break;
                case DataDownloaded:
                    listener.onDataReceived(data);
                    break;
                case RequestSended:
                    listener.onRequestSent(sentBytes);
                    break;
                case ResponseReceived:
                    listener.onResponseReceived(responseCode, responseMessage, headers);
                    break;
                default:
                    break;
            }

        }

        public void setData(byte[] buf) {
            this.data = buf;
        }

        public void setResponse(int responseCode, String responseMessage, Map<String, String> headers) {
            this.responseCode = responseCode;
            this.responseMessage = responseMessage;
            this.headers = headers;
        }

        public void setSentBytes(int readLen) {
            this.sentBytes = readLen;
        }

    }

    /**
     * Message.obtain(handler, dispatcher) makes the dispatcher the message callback, so the
     * handler's looper runs it; a failure to send is printed and that event is lost.
     */
    private void sendMessage(Message message) {
        try {
            message.sendToTarget();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
