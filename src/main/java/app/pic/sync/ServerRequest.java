/*
 * Static helpers resolve server base URLs from config and build request JSON that carries the
 * device id and, when signed in, the account and session ids. Each instance wraps one connection:
 * subclasses call send to build it, then start to run it, and cancel destroys it.
 */
package app.pic.sync;

import com.obvito.lib.account.ESAccountManager;
import com.obvito.lib.app.ESConfig;
import com.obvito.lib.common.connection.ESConnection;
import com.obvito.lib.common.connection.ESJsonConnection;
import com.obvito.lib.common.connection.ESServerConnection;
import com.obvito.lib.utils.ESUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ServerRequest {
    private ESServerConnection connection;

    public static String defaultServerApi() {
        return ESConfig.getString("server-api.default");
    }

    public static String getServerApi(String rule) {
        // Uses the rule's own entry, e.g. "pics.folder", and falls back to the default API when
        // that entry is empty.
        return ESUtils.ifEmpty(ESConfig.getString("server-api", rule), defaultServerApi());
    }

    public static JSONObject createParams() {
        JSONObject jsonRequest = new JSONObject();
        putAccountInfo(jsonRequest);
        return jsonRequest;
    }

    private static void putAccountInfo(JSONObject params) {
        try {
            ESAccountManager accountManager = ESAccountManager.sharedInstance;
            params.put("device_id", accountManager.getDeviceId());
            // The device id is always sent; account and session ids only while signed in.
            if (accountManager.isSignin()) {
                params.put("account_id", accountManager.getAccountId());
                params.put("session_id", accountManager.getSessionId());
            }
        } catch (JSONException e) {
            // ignore
        }
    }

    protected void send(String server, ESConnection.HttpMethod method, JSONObject params,
                        ESJsonConnection.JsonConnectionListener listener) {
        putAccountInfo(params);
        // Only builds the connection; start must be called afterwards.
        this.connection = new ESServerConnection(server, method, params, listener);
    }

    public void cancel() {
        // The null check makes cancel, like start, do nothing before send or after an earlier
        // cancel.
        if (connection != null) {
            connection.destroy();
            connection = null;
        }
    }

    public void start() {
        if (connection != null) {
            connection.start();
        }
    }
}
