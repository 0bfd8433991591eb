/*
 * Adapts an ESApiConnection to the IJsonConnection contract. Headers, cancel and body access are
 * passed through, and the boolean finish result becomes a call on the JsonConnectionListener given
 * to setListener.
 */
package com.obvito.lib.common.connection;

import com.obvito.lib.connection.ESApiConnection;

import java.util.Map;

import org.json.JSONObject;

public class ESServerAPIConnection implements IJsonConnection {

    private final ESApiConnection apiConnection;
    private ESJsonConnection.JsonConnectionListener listener;

    public ESServerAPIConnection(String url, JSONObject params, boolean cacheable) {
        apiConnection = new ESApiConnection(url, params, cacheable);
    }

    /**
     * With no listener set, the result is dropped. On failure, the network flag passed on is true
     * whenever the API meta code is zero or more, so a meta code of -1 gives false.
     */
    private void notifyResult(boolean result) {
        if (null == listener) {
            return;
        }
        if (result) {
            listener.onConnectionSuccess(apiConnection.getData());
        } else {
            listener.onConnectionFailed(apiConnection.getResponseCode(), apiConnection.getMetaCode() >= 0, apiConnection.getException());
        }
    }

    @Override
    public void destroy() {
        apiConnection.cancel();
    }

    @Override
    public byte[] getResponseBody() {
        return apiConnection.getBody();
    }

    @Override
    public void setConnectionTimeout(int i) {
    }

    @Override
    public void setHeaders(Map<String, String> map) {
        apiConnection.addRequestHeaders(map);
    }

    public void setListener(ESJsonConnection.JsonConnectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void start() {
        // The finish callback is set before startAsync, so each result goes through notifyResult.
        apiConnection.setFinishedListenerOnCallerThread(success -> notifyResult(success));
        apiConnection.startAsync();
    }
}
