package com.obvito.lib.common.connection;

public class ESTextConnection extends ESConnection {

    public ESTextConnection(String url, final TextConnectionListener listener) {
        super(url, new ConnectionListener() {
            @Override
            public void onConnectionFailed(int i, boolean b, Exception e) {
                // Failures are passed through unchanged; with no listener, both outcomes are
                // dropped.
                if (null != listener) {
                    listener.onConnectionFailed(i, b, e);
                }
            }

            @Override
            public void onConnectionSuccess(byte[] bytes) {
                if (null != listener) {
                    // Decoded with the platform default charset; the whole body is held in memory.
                    String s = new String(bytes);
                    listener.onConnectionSuccess(s);
                }
            }
        });
    }

    public interface TextConnectionListener {
        public void onConnectionFailed(int i, boolean b, Exception e);

        public void onConnectionSuccess(String s);
    }
}
