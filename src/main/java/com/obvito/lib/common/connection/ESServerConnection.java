/*
 * Builds signed requests to the app's own API and reads its JSON envelope: meta.code must be 200
 * for the data object to reach the caller, and meta.server_time keeps a process-wide clock offset.
 * Failures with status 401 go first to a global AccountInvalidHook, while other failures are
 * logged through ESApiConnection.logEvent. Each request carries package and signature headers
 * built from the app version code.
 */
package com.obvito.lib.common.connection;

import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.app.ESVersionManager;
import com.obvito.lib.connection.ESApiConnection;
import com.obvito.lib.utils.ESJSONUtils;
import com.obvito.lib.utils.ESJniSign;

import java.net.URLEncoder;
import java.util.HashMap;

import org.json.JSONObject;

public class ESServerConnection extends ESJsonConnection {
    public interface AccountInvalidHook {
        boolean call(String msg, JSONObject info);
    }

    /**
     * Shared by all connections: server time minus local time at the last response, e.g. a server
     * 1000 ms ahead of the device gives 1000, which getServerTime adds to the local clock.
     */
    private static long serverTimeOffset = 0;

    public static long getServerTime() {
        return System.currentTimeMillis() + serverTimeOffset;
    }

    /**
     * Static, so one hook serves every server connection; when it returns true it takes over the
     * failure and the caller's listener is not called.
     */
    private static AccountInvalidHook accountInvalidHook;

    public static void setAccountInvalidHook(AccountInvalidHook hook) {
        accountInvalidHook = hook;
    }

    public ESServerConnection(String url, HttpMethod method, JSONObject postData,
                              JsonConnectionListener listener) {

        // GET sends the JSON as a URL-encoded data= query string, other methods send the raw JSON
        // text as the body; postData must not be null.
        this(url, method,
                method == HttpMethod.GET ? "data=" + URLEncoder.encode(postData.toString()) : postData.toString(),
                listener);
    }

    public ESServerConnection(final String url, HttpMethod method, final String sign,
                              final JsonConnectionListener listener) {
        // The same sign string goes into the query for GET, into the body for every method, and
        // into the signature header.
        super(url + (method == HttpMethod.GET ? "?" + sign : ""), method, null, sign, null);
        ESJsonConnection.JsonConnectionListener innerListener = new JsonConnectionListener() {
            @Override
            public void onConnectionFailed(int statusCode, boolean needCheckNetwork, Exception ex) {
                String error = "Response - " + url + "  statusCode=" + statusCode + " " + ex.getMessage();
                // A 401 can come from the HTTP status or from meta.code in a parsed response; only
                // the second leaves getJsonResponse set, so msg and info stay null otherwise.
                if (statusCode == 401) {
                    if (accountInvalidHook != null) {
                        JSONObject response = getJsonResponse();
                        String msg = null;
                        JSONObject info = null;
                        if (response != null) {
                            JSONObject meta = response.optJSONObject("meta");
                            if (meta != null) {
                                msg = meta.optString("error");
                                info = meta.optJSONObject("info");
                            }
                        }
                        if (accountInvalidHook.call(msg, info)) {
                            return;
                        }
                    }
                } else {
                    ESApiConnection.logEvent(url, "HttpCode" + statusCode);
                }
                if (listener != null) {
                    listener.onConnectionFailed(statusCode, needCheckNetwork, ex);
                }
            }

            @Override
            public void onConnectionSuccess(JSONObject response) {
                String result = "Response - " + url + " -> " + response;
                // A missing meta.code reads as 0 and fails like any code other than 200, with
                // meta.msg as the exception message.
                int statusCode = ESJSONUtils.optInt(response, "meta.code", 0);
                long serverTime = ESJSONUtils.optLong(response, "meta.server_time");
                // Only positive server times update the shared offset.
                if (serverTime > 0) {
                    serverTimeOffset = serverTime - System.currentTimeMillis();
                }
                if (statusCode == 200) {
                    if (listener != null) {
                        JSONObject data = ESJSONUtils.optJSONObject(response, "data");
                        listener.onConnectionSuccess(data);
                    }
                } else {
                    String msg = ESJSONUtils.optString(response, "meta.msg");
                    // Routed through the failure handler above, so a meta code of 401 also reaches
                    // the hook.
                    onConnectionFailed(statusCode, true, new Exception(msg));
                }
            }
        };
        setJsonConnectionListener(innerListener);

        HashMap<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/x-www-form-urlencoded;charset=utf-8");
        int appVerison = ESVersionManager.getAppVersionCode();
        String pkgName = ESApplicationHelper.getContext().getPackageName();
        // Identifies the caller as android, the package name and the version code, joined by
        // colons.
        header.put("Estone-App-Package", "android:" + pkgName + ":" + appVerison);
        header.put("Estone-Api-Signature", ESJniSign.getSign(sign, appVerison));

        this.setHeaders(header);
    }
}
