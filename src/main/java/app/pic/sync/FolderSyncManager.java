/*
 * Keeps the account's favorite folders in step with the server. Sign-in and verify callbacks store
 * the server's last update time in account preferences, then call syncFolders. syncFolders
 * compares that time with the time of the last successful local sync and, only when the server is
 * newer, queues one folder query in a single connection pool. On success the folders are imported
 * into the favorites database, the local time moves up to the remote time, and listeners are told.
 * On failure listeners are told and the local time stays, so a later call asks again. Sign-out
 * clears the pool.
 */
package app.pic.sync;

import com.obvito.lib.account.ESAccountManager;
import com.obvito.lib.common.connection.ESConnection;
import com.obvito.lib.common.connection.ESConnectionPool;
import com.obvito.lib.common.connection.ESJsonConnection;
import com.obvito.lib.common.connection.ESServerConnection;
import com.obvito.pics.favorite.FavoriteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FolderSyncManager {
    public static final FolderSyncManager INSTANCE = new FolderSyncManager();
    /**
     * Holds the in-flight folder query; its "folder" tag lets syncFolders see that one is already
     * queued.
     */
    private final ESConnectionPool connectionPool = new ESConnectionPool(1);
    /**
     * Not synchronized; callbacks iterate over a copy, so a listener may remove itself while being
     * notified.
     */
    private final List<FolderSyncListener> listeners = new ArrayList<>();

    public static void init() {
        // ensure singleton is initialized
    }

    private FolderSyncManager() {
        // Registered once, since the constructor runs only for INSTANCE.
        ESAccountManager.sharedInstance.addSignListener(new ESAccountManager.IAccountListener() {
            @Override
            public void signinSubThreadTask(ESAccountManager.SigninParameter signinParameter) {

            }

            @Override
            public void signinWillFinish(ESAccountManager.SigninParameter signinParameter) {
                // The remote time is stored here, before signinDidFinish calls syncFolders, so
                // that call compares against the fresh value.
                applyRemoteUpdateTime(signinParameter.getAgentData("fav_folder"));
            }

            @Override
            public void signinDidFinish(ESAccountManager.SigninParameter signinParameter) {
                syncFolders();
            }

            @Override
            public void signoutSubThreadTask() {

            }

            @Override
            public void signoutWillFinish() {
                connectionPool.cleanPool();
            }

            @Override
            public void signoutDidFinish() {

            }

            @Override
            public void verifyWillStart() {

            }

            @Override
            public void verifyDidFail() {

            }

            @Override
            public void verifyDidFinish(ESAccountManager.VerifyParameter verifyParameter) {
                // Store first, then sync, for the same reason as on sign-in.
                applyRemoteUpdateTime(verifyParameter.getAgentData("fav_folder"));
                syncFolders();
            }
        });
    }

    private long getLocalSyncTime() {
        // -1 means no folder sync has completed for this account.
        return ESAccountManager.sharedInstance.getAccountPreferences().getLong("FolderLastSyncTime", -1);
    }

    private long getRemoteSyncTime() {
        return ESAccountManager.sharedInstance.getAccountPreferences().getLong("RemoteFolderSyncTime", -1);
    }

    private void setLocalSyncTime(long time) {
        ESAccountManager.sharedInstance.getAccountPreferences().edit().putLong("FolderLastSyncTime", time).commit();
    }

    private void setRemoteSyncTime(long time) {
        ESAccountManager.sharedInstance.getAccountPreferences().edit().putLong("RemoteFolderSyncTime", time).commit();
    }

    private void applyRemoteUpdateTime(JSONObject data) {
        // optLong gives -1 when the key is missing or not numeric; only positive times are stored,
        // so a missing value keeps the earlier remote time.
        long lastUpdateTime = data.optLong("last_update_time", -1);
        if (lastUpdateTime > 0) {
            setRemoteSyncTime(lastUpdateTime);
        }
    }

    private void saveFolders(JSONArray jsonArray) {
        FavoriteDatabase db = new FavoriteDatabase();
        db.importFolders(jsonArray);
    }

    public void addListener(FolderSyncListener listener) {
        listeners.add(listener);
    }

    public void removeListener(FolderSyncListener listener) {
        listeners.remove(listener);
    }

    /**
     * True means a query is queued or already running; false means not signed in, no remote time
     * known, or already current. Example: local 1000, remote 1500 sends a query with
     * update_time_from 1000; local 1500 returns false.
     */
    public boolean syncFolders() {
        ESAccountManager accountManager = ESAccountManager.sharedInstance;
        if (!accountManager.isSignin()) {
            return false;
        }
        if (connectionPool.containsConnection("folder")) {
            return true;
        }
        final long remoteTime = getRemoteSyncTime();
        if (remoteTime < 0) {
            return false;
        }
        final long localTime = getLocalSyncTime();
        if (localTime >= remoteTime) {
            return false;
        }

        JSONObject jsonRequest = ServerRequest.createParams();
        try {
            jsonRequest.put("folder_id", accountManager.getAccountId());
            // With no earlier sync (-1), or a time of 0, the query has no lower bound and asks for
            // all folders.
            if (localTime > 0) {
                jsonRequest.put("update_time_from", localTime);
            }
        } catch (JSONException e) {
            // ignore
        }
        ESConnection connection = new ESServerConnection(ServerRequest.getServerApi("pics.folder") + "/folder/query", ESConnection.HttpMethod.POST, jsonRequest, new ESJsonConnection.JsonConnectionListener() {
            @Override
            public void onConnectionSuccess(JSONObject jsonResponse) {
                JSONArray jsonArray = jsonResponse.optJSONArray("folders");
                saveFolders(jsonArray);
                // Records the remote time captured when the request was built, not a time from the
                // response.
                setLocalSyncTime(remoteTime);
                for (FolderSyncListener listener : new ArrayList<FolderSyncListener>(listeners)) {
                    listener.succ();
                }
            }

            @Override
            public void onConnectionFailed(int code, boolean forceCheckNetwork, Exception exception) {
                exception.getMessage();
                for (FolderSyncListener listener : new ArrayList<FolderSyncListener>(listeners)) {
                    listener.onFailed();
                }
            }
        });
        connection.setConnectionTag("folder");
        connectionPool.addConnection(connection);
        return true;
    }

    public interface FolderSyncListener {
        void succ();

        void onFailed();
    }
}
