/*
 * Adds JSON parsing on top of ESConnection by installing an inner byte listener that turns the
 * body into a JSONObject and forwards results to a JsonConnectionListener. The parsed object is
 * also kept for later reads through getJsonResponse.
 */
package com.obvito.lib.common.connection;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ESJsonConnection extends ESConnection {
    public interface JsonConnectionListener {
        void onConnectionSuccess(JSONObject response);

        void onConnectionFailed(int statusCode, boolean needCheckNetwork, Exception ex);
    }

    private JSONObject jsonResponse;
    private JsonConnectionListener jsonListener;

    public ESJsonConnection(String url, JsonConnectionListener listener) {
        this(url, HttpMethod.GET, null, null, listener);
    }

    public ESJsonConnection(String url, HttpMethod method, HashMap<String, String> headers, String body, JsonConnectionListener listener) {
        // null goes to the parent so the adapter below is the only byte listener; a later
        // setConnectionListener call would replace it and skip parsing.
        super(url, method, headers, body, null);
        this.jsonListener = listener;
        ConnectionListener recheckDelegate = new ConnectionListener() {
            @Override
            public void onConnectionSuccess(byte[] data) {
                // Without a JSON listener the body is not parsed, so getJsonResponse stays null.
                if (jsonListener != null) {
                    // Decodes with the platform default charset.
                    String json = new String(data);
                    try {
                        // A body that is not valid JSON becomes a failure with the fixed code 570
                        // instead of a success.
                        jsonResponse = new JSONObject(json);
                    } catch (JSONException ex) {
                        // json文件解析没正常
                        jsonListener.onConnectionFailed(570, true, ex);
                        return;
                    }
                    jsonListener.onConnectionSuccess(jsonResponse);
                }
            }

            @Override
            public void onConnectionFailed(int statusCode, boolean needCheckNetwork, Exception ex) {
                if (jsonListener != null) {
                    jsonListener.onConnectionFailed(statusCode, needCheckNetwork, ex);
                }
            }
        };
        setConnectionListener(recheckDelegate);
    }

    public JSONObject getJsonResponse() {
        return jsonResponse;
    }

    public void setJsonConnectionListener(JsonConnectionListener listener) {
        this.jsonListener = listener;
    }
}
