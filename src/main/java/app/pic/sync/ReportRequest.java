/*
 * Builds report requests about a picture, a search word, a user or a folder, each carrying a
 * reason code, and posts each one to its own path under the recommend.update server API through
 * the inherited send. The reply is routed to one optional callback, which can be replaced or
 * cleared at any time.
 */
package app.pic.sync;

import com.obvito.lib.common.connection.ESConnection;
import com.obvito.lib.common.connection.ESJsonConnection;
import com.obvito.pics.data.PictureItem;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each constructor builds its request; start() sends it. Attach the callback before start(); a
 * result that arrives while no listener is set is dropped.
 */
public class ReportRequest extends ServerRequest {

    /**
     * onFailed is called for a connection failure and succ for a success; neither receives the
     * response details.
     */
    public interface ReportCallback {
        void onFailed();

        void succ();
    }

    /**
     * Read when the response arrives; while it is null, the outcome is ignored.
     */
    private ReportCallback listener;

    /**
     * Picture reports carry the same pic_key, search_word and attrs fields as favorite updates,
     * plus reason and placement.
     */
    public ReportRequest(int reason, int placement, PictureItem picItem) {
        JSONObject request = ServerRequest.createParams();
        try {
            request.put("reason", reason);
            request.put("placement", placement);
            request.put("pic_key", picItem.getUrlPath());
            request.put("search_word", picItem.searchWord);
            request.put("attrs", picItem.toAttrsJson());
        } catch (JSONException err) {
        }
        sendReport(request, "/v1/report/picture");
    }

    public ReportRequest(int reason, int placement, String searchWord) {
        JSONObject request = ServerRequest.createParams();
        try {
            request.put("reason", reason);
            request.put("placement", placement);
            request.put("search_word", searchWord);
        } catch (JSONException err) {
        }
        sendReport(request, "/v1/report/searchword");
    }

    public ReportRequest(int reason, UserRef userRef) {
        JSONObject request = ServerRequest.createParams();
        try {
            request.put("reason", reason);
            request.put("user_id", userRef.userId);
        } catch (JSONException err) {
        }
        sendReport(request, "/v1/report/user");
    }

    /**
     * The account ID is sent as to_account_id, alongside the folder ID.
     */
    public ReportRequest(int reason, FolderRef folderRef) {
        JSONObject request = ServerRequest.createParams();
        try {
            request.put("reason", reason);
            request.put("to_account_id", folderRef.accountId);
            request.put("folder_id", folderRef.folderId);
        } catch (JSONException err) {
        }
        sendReport(request, "/v1/report/folder");
    }

    /**
     * Appends the report path to the base URL; for example, a user report goes to the
     * recommend.update API plus "/v1/report/user".
     */
    private void sendReport(JSONObject request, String api) {
        String url = ServerRequest.getServerApi("recommend.update") + api;
        send(url, ESConnection.HttpMethod.POST, request, new ESJsonConnection.JsonConnectionListener() {
            @Override
            public void onConnectionFailed(int responseCode, boolean needCheckNetwork, Exception err) {
                if (listener != null) {
                    listener.onFailed();
                }
            }

            @Override
            public void onConnectionSuccess(JSONObject response) {
                if (listener != null) {
                    listener.succ();
                }
            }
        });
    }

    /**
     * The callback is cleared before cancelling, so any response that still arrives finds no
     * listener and is dropped.
     */
    public void detachListener() {
        listener = null;
        super.cancel();
    }

    /**
     * Replaces any earlier callback; only the last one attached is notified.
     */
    public void attachListener(ReportCallback listener) {
        this.listener = listener;
    }

    /**
     * The field is package-private and is read only by the user-report constructor.
     */
    public static class UserRef {
        public UserRef(String userId) {
            this.userId = userId;
        }

        String userId;
    }

    public static class FolderRef {
        public FolderRef(String accountId, String folderId) {
            this.accountId = accountId;
            this.folderId = folderId;
        }

        String accountId;
        String folderId;
    }
}
