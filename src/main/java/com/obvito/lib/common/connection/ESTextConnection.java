/*
 * Wraps ESConnection so the caller gets the response body as a String instead of bytes; failures
 * pass through unchanged, and a null listener drops both results.
 */
package com.obvito.lib.common.connection;

public class ESTextConnection extends ESConnection {

    public ESTextConnection(String url, final TextConnectionListener listener) {
        super(url, new ConnectionListener() {
            @Override
            public void onConnectionFailed(int statusCode, boolean needCheckNetwork, Exception ex) {
                if (null != listener) {
                    listener.onConnectionFailed(statusCode, needCheckNetwork, ex);
                }
            }

            @Override
            public void onConnectionSuccess(byte[] bytes) {
                if (null != listener) {
                    // new String(bytes) decodes with the platform default charset; no charset is
                    // taken from the response.
                    String s = new String(bytes);
                    listener.onConnectionSuccess(s);
                }
            }
        });
    }

    public interface TextConnectionListener {
        public void onConnectionFailed(int statusCode, boolean needCheckNetwork, Exception ex);

        public void onConnectionSuccess(String s);
    }
}
