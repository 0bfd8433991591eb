/*
 * Keeps a local picture table in step with a server in both directions. Rows with updtoServer=0
 * are uploaded in pages. Server items are pulled through a "near" cursor, for changes newer than
 * the local cursor up to the remote one, and a "far" cursor, for older history paged until the
 * server returns no next cursor. All cursors live in the signed-in account's preferences and are
 * seeded from sign-in or verify agent data by updateCursorsFromServer before both fetches start.
 * Subclasses supply the database, the key columns, the row-to-JSON mapping and how pulled items
 * are saved. Requests are tagged with the table name, "near" or "far", and each path returns early
 * while the pool already holds its tag.
 */
package app.pic.sync;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.annotation.WorkerThread;

import com.obvito.lib.account.ESAccountManager;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.app.ESConfig;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.app.ESNotificationCenter;
import com.obvito.lib.common.connection.ESConnection;
import com.obvito.lib.common.connection.ESConnectionPool;
import com.obvito.lib.common.connection.ESJsonConnection;
import com.obvito.lib.common.connection.ESServerConnection;
import com.obvito.lib.data.ESDBHelper;
import com.obvito.lib.utils.ESThread;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// 与服务器同步图片数据基类
abstract class PicDataSync {

    /**
     * Database that holds tableName; it is queried when building an upload page and written inside
     * one transaction after a successful upload.
     */
    abstract ESDBHelper getDatabase();

    // 需要同步的本地数据表
    protected final String tableName;
    // 服务器端行为名称
    protected final String source;
    // 接口路径中的分类名称
    protected final String category;
    // 同步连接池
    protected final ESConnectionPool connectionPool = new ESConnectionPool(1);

    // 本地数据是否变化
    private volatile boolean dirty = false;

    /**
     * Registers app-lifecycle and account listeners for this instance: lifecycle changes trigger
     * uploads, sign-in and verify seed cursors and then fetch, and sign-out clears the pool.
     */
    protected PicDataSync(String category, String tableName, String source) {
        this.category = category;
        this.tableName = tableName;
        this.source = source;

        ESNotificationCenter nc = ESApplicationHelper.defaultNotificationCenter;
        // Both foreground and background transitions go through requestUpload, which does nothing
        // unless a user is signed in.
        nc.addObserver(this, "obvito.lib.common.APP_ENTER_FOREGROUND", new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                requestUpload(null);
            }
        });
        nc.addObserver(this, "obvito.lib.common.APP_ENTER_BACKGROUND", new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                requestUpload(null);
            }
        });
        ESAccountManager.sharedInstance.addSignListener(new ESAccountManager.IAccountListener() {
            @Override
            public void signinWillFinish(ESAccountManager.SigninParameter param) {
                // The agent data is looked up under the lower-cased category.
                updateCursorsFromServer(param.getAgentData(category.toLowerCase()));
            }

            @Override
            public void signinSubThreadTask(ESAccountManager.SigninParameter param) {
                // Static, so every registered instance runs it again; the stored version makes
                // repeats no-ops.
                PicDataSync.migrateFavoriteSyncVersion();
            }

            @Override
            public void signinDidFinish(ESAccountManager.SigninParameter param) {
                // 开始远程与本地数据同步
                fetchNearPics();
                // Near and far use separate tags, so both requests can be pending at the same
                // time.
                fetchFarPics();
            }

            @Override
            public void verifyWillStart() {
            }

            @Override
            public void verifyDidFail() {
            }

            @Override
            public void verifyDidFinish(ESAccountManager.VerifyParameter param) {
                // Verify repeats the sign-in sequence: seed cursors from agent data, then start
                // both fetches.
                updateCursorsFromServer(param.getAgentData(category.toLowerCase()));

                fetchNearPics();
                fetchFarPics();
            }

            @Override
            public void signoutWillFinish() {
                connectionPool.cleanPool();
            }

            @Override
            public void signoutSubThreadTask() {
            }

            @Override
            public void signoutDidFinish() {
            }
        });
    }

    /**
     * Resets one near and one far cursor to -1 (unset) once per account, then stores version 1 so
     * later calls skip. The keys match getNearLocalCursor with category "Favorite" and
     * getFarCursor with source "like", so the next updateCursorsFromServer reseeds those two
     * cursors from the server.
     */
    @WorkerThread
    public static void migrateFavoriteSyncVersion() {
        ESAccountManager accountManager = ESAccountManager.sharedInstance;
        if (!accountManager.isSignin()) {
            return;
        }
        SharedPreferences pref = accountManager.getAccountPreferences();
        // Accounts without the key read as 0 and get migrated.
        int version = pref.getInt("FavoriteSyncVersion", 0);
        if (version < 1) {
            pref.edit().putInt("FavoriteSyncVersion", 1)
                    .putLong("LocalPicFavoriteSyncNearCursor", -1)
                    .putLong("PicSyncCursor_like_local_far", -1)
                    .commit();
        }
    }

    // 上传本地变化数据
    private void uploadLocalChanges() {
        // The upload connection is tagged with the table name, so a second pass is skipped while
        // one is pending.
        if (connectionPool.containsConnection(tableName)) {
            String s = "containsConnection=" + tableName;
            return;
        }
        int pageSize = ESConfig.getInteger(12, "app", "pic_favorite_update_page_size");
        // Takes at most one page of unsent rows, ordered by updateTime.
        Cursor c = getDatabase().query(tableName, null, "updtoServer=0", null, "updateTime", pageSize);
        if (c == null) {
            // 查询数据库错误
            return;
        }
        // A short page means no rows remain. With pageSize 12, a result of 12 rows is not the last
        // page, so a successful upload queues another pass; a result of 7 rows stops. If exactly
        // 12 rows were pending, the next pass finds none and returns at the empty check.
        boolean isLastPage = c.getCount() < pageSize;
        String serverKeyColumn = getServerKeyColumn();
        String primaryColumn = getPrimaryColumn();
        final JSONArray addItems = new JSONArray();
        final JSONArray delItems = new JSONArray();
        c.moveToFirst();
        while (!c.isAfterLast()) {
            // Rows flagged deleted are sent with only their key; live rows also get the subclass
            // fields from fillRecord.
            int deleted = c.getInt(c.getColumnIndex("deleted"));
            String strKey = c.getString(c.getColumnIndex(primaryColumn));
            JSONObject json = new JSONObject();
            try {
                // 图片收藏key为键
                json.put(serverKeyColumn, strKey);
                if (deleted == 0) {
                    fillRecord(c, json);
                    // 加入添加数组
                    addItems.put(json);
                } else {
                    // 加入删除数组
                    delItems.put(json);
                }
            } catch (JSONException err) {
                // A row whose JSON fails is added to neither array, so it keeps updtoServer=0 and
                // is picked up again on a later pass.
                err.printStackTrace();
            }
            c.moveToNext();
        }
        c.close();
        String s = "tableName=" + tableName + " addCount=" + addItems.length() + " delCount=" + delItems.length();
        if (addItems.length() == 0 && delItems.length() == 0) {
            return;
        }
        JSONObject request = ServerRequest.createParams();
        try {
            request.put("action", source);
            request.put("add_items", addItems);
            request.put("del_items", delItems);
        } catch (JSONException err) {
        }
        final long startTime = System.currentTimeMillis();
        ESEventAnalyses.event("PicDataServerUpdate2", "request", source);
        // POSTs to the server API's /v1/pic/<lower-cased category>/update endpoint.
        ESConnection conn = new ESServerConnection(ServerRequest.getServerApi("user.pic") + "/v1/pic/" + category.toLowerCase() + "/update", ESConnection.HttpMethod.POST, request, new ESJsonConnection.JsonConnectionListener() {
            @Override
            public void onConnectionFailed(int responseCode, boolean needCheckNetwork, Exception err) {
                ESEventAnalyses.event("PicDataServerUpdate2", "fail", source);
                ESEventAnalyses.event("Exception", "PicDataServerUpdate", String.valueOf(responseCode) + "-" + String.valueOf(err.getClass()));
                String s = tableName + " " + err.getMessage();
            }

            @Override
            public void onConnectionSuccess(JSONObject response) {
                // Whole seconds, bucketed so that 30 or more reports as "30+"; for example, 45 s
                // gives "30+" and 7 s gives "7".
                long duration = (System.currentTimeMillis() - startTime) / 1000;
                ESEventAnalyses.event("PicDataServerUpdate2", "succ-duration", duration >= 30 ? "30+" : String.valueOf(duration));
                ESEventAnalyses.event("PicDataServerUpdate2", "succ", source);
                String s = "tableName=" + tableName + " update OK";
                // 成功，更新updtoserver字段
                ESDBHelper db = getDatabase();
                // Deletions and sent flags are applied in one transaction.
                db.beginTransaction();
                for (int i = 0; i < delItems.length(); ++i) {
                    JSONObject delObj = delItems.optJSONObject(i);
                    if (delObj == null) {
                        continue;
                    }
                    String strKey = delObj.optString(serverKeyColumn);
                    // Once the server accepts a delete, the local deleted row is removed outright.
                    db.delete(tableName, primaryColumn, strKey);
                }
                for (int i = 0; i < addItems.length(); ++i) {
                    JSONObject pictureObj = addItems.optJSONObject(i);
                    if (pictureObj == null) {
                        continue;
                    }
                    String strKey = pictureObj.optString(serverKeyColumn);
                    ContentValues updCv = new ContentValues();
                    updCv.put("updtoServer", 1);
                    // Marking added rows as sent keeps the next page query from selecting them
                    // again.
                    db.update(tableName, primaryColumn, strKey, updCv);
                }
                db.setTransactionSuccessful();
                db.endTransaction();

                // A full page chains the next upload pass only after this one has succeeded.
                if (!isLastPage) {
                    requestUpload(tableName);
                }
            }
        }
        );
        // This tag is what containsConnection(tableName) checks at the top of this method.
        conn.setConnectionTag(tableName);
        connectionPool.addConnection(conn);
    }

    /**
     * Adds a live row's fields to its upload JSON; throwing drops that row from this pass.
     */
    protected abstract void fillRecord(Cursor c, JSONObject json) throws JSONException;

    /**
     * Field name under which the row key is sent and read back from the arrays on success.
     */
    protected abstract String getServerKeyColumn();

    /**
     * Local column used to read the key and to match rows for delete and update.
     */
    protected abstract String getPrimaryColumn();

    /**
     * Keyed by source. -1 means unset, and 0 means the far history is exhausted, which stops
     * fetchFarPics.
     */
    private long getFarCursor() {
        SharedPreferences settings = ESAccountManager.sharedInstance.getAccountPreferences();
        return settings.getLong("PicSyncCursor_" + source + "_local_far", -1);
    }

    /**
     * Keyed by category; it marks how far newer changes have been pulled. -1 means unset.
     */
    private long getNearLocalCursor() {
        // 获取上次更新的cursor
        SharedPreferences settings = ESAccountManager.sharedInstance.getAccountPreferences();
        return settings.getLong("LocalPic" + category + "SyncNearCursor", -1);
    }

    /**
     * Server's latest change time for this category, set only by updateCursorsFromServer.
     */
    private long getRemoteCursor() {
        // 获取最近更改的时间
        SharedPreferences settings = ESAccountManager.sharedInstance.getAccountPreferences();
        return settings.getLong("RemotePic" + category + "SyncCursor", -1);
    }

    private void setFarCursor(long last) {
        SharedPreferences settings = ESAccountManager.sharedInstance.getAccountPreferences();
        settings.edit().putLong("PicSyncCursor_" + source + "_local_far", last).commit();
        String s = "action=like cursor=" + last;
    }

    /**
     * Receives the "items" array of a query response. The far path passes optJSONArray's result
     * unchecked, so it is null when a response has no items.
     */
    protected abstract void saveItems(JSONArray items);

    private void triggerUpload() {
        uploadLocalChanges();
    }

    private void setNearLocalCursor(long cursor) {
        SharedPreferences settings = ESAccountManager.sharedInstance.getAccountPreferences();
        settings.edit().putLong("LocalPic" + category + "SyncNearCursor", cursor).commit();
        String s = category + " cursor=" + cursor;
    }

    private void setRemoteCursor(long cursor) {
        SharedPreferences settings = ESAccountManager.sharedInstance.getAccountPreferences();
        settings.edit().putLong("RemotePic" + category + "SyncCursor", cursor).commit();
    }

    /**
     * Seeds the cursors from last_update_time. A missing value reads as -1 and changes nothing. A
     * value of 0 means the server has no data, so near and far are set to 0. A value of 5000 sets
     * remote to 5000; an unset near cursor becomes 5000, leaving nothing to pull, and an unset far
     * cursor becomes 5001, one past it. Cursors that are already set are kept, so progress
     * survives a new sign-in.
     */
    private void updateCursorsFromServer(JSONObject jsonResult) {
        long cursor = jsonResult.optLong("last_update_time", -1);
        if (cursor == 0) {
            setNearLocalCursor(0);
            setFarCursor(0);
        } else if (cursor > 0) {
            setRemoteCursor(cursor);
            if (getNearLocalCursor() < 0) {
                setNearLocalCursor(cursor);
            }
            if (getFarCursor() < 0) {
                setFarCursor(cursor + 1);
            }
        }
    }

    // 拉取最新数据
    private void fetchNearPics() {
        if (connectionPool.containsConnection("near")) {
            return;
        }
        long remoteCursor = getRemoteCursor();
        {
            String s = category + " remoteCursor=" + remoteCursor;
        }
        // No server change time is known yet, so there is nothing to compare against.
        if (remoteCursor <= 0) {
            ESEventAnalyses.event("PicDataServerSync", "near-request", category + "-no-remote");
            return;
        }
        long localNearCursor = getNearLocalCursor();
        {
            String s = category + " localNearCursor=" + localNearCursor;
        }
        // The local near cursor has caught up with the server.
        if (localNearCursor >= remoteCursor) {
            ESEventAnalyses.event("PicDataServerSync", "near-request", category + "-not-need");
            return;
        }

        ESEventAnalyses.event("PicDataServerSync", "near-request", category + "-request");
        JSONObject request = ServerRequest.createParams();
        try {
            // Asks for changes nearer than the local cursor.
            request.put("cursor", localNearCursor);
            request.put("direction", "near");
        } catch (JSONException err) {
        }
        {
            String s = category + " jsonRequest=" + request;
        }
        final long startTime = System.currentTimeMillis();
        ESServerConnection conn = new ESServerConnection(ServerRequest.getServerApi("user.pic") + "/v1/pic/" + category.toLowerCase() + "/query", ESConnection.HttpMethod.POST, request, new ESJsonConnection.JsonConnectionListener() {
            @Override
            public void onConnectionFailed(int responseCode, boolean needCheckNetwork, Exception err) {
                ESEventAnalyses.event("PicDataServerSync", "near-fail", category);
                String s = err.getMessage();
            }

            @Override
            public void onConnectionSuccess(JSONObject response) {
                long duration = (System.currentTimeMillis() - startTime) / 1000;
                ESEventAnalyses.event("PicDataServerSync", "succ-duration", duration >= 30 ? "30+" : String.valueOf(duration));
                JSONArray items = response.optJSONArray("items");
                ESEventAnalyses.event("PicDataServerSync", "near-succ", category);
                ESEventAnalyses.event("PicDataServerSync", "near-succ-count", category + "-" + items.length());
                {
                    String s = category + " jsonResponse=" + response;
                }
                saveItems(items);

                // A missing or non-positive next_cursor moves the cursor straight to remoteCursor.
                // For example, with local 4000 and remote 5000, the cursor becomes 5000 and later
                // calls stop at the catch-up check. The near path fetches one page per call and
                // does not chain itself.
                long nextCursor = response.optLong("next_cursor");
                if (nextCursor <= 0) {
                    nextCursor = remoteCursor;
                }
                setNearLocalCursor(nextCursor);
            }
        }
        );
        conn.setConnectionTag("near");
        connectionPool.addConnection(conn);
    }

    /**
     * Uploads only when a user is signed in and the dirty flag is set. The flag is checked again
     * and cleared on the sub thread just before uploading, so several marks before that point fold
     * into one pass, and a mark made during the upload leaves the flag set for the next call.
     */
    public void uploadIfPending() {
        if (!ESAccountManager.sharedInstance.isSignin()) {
            return;
        }
        if (!dirty) {
            return;
        }
        ESThread.defaultSubThread.asyncRun(new Runnable() {
            @Override
            public void run() {
                if (PicDataSync.this.dirty) {
                    PicDataSync.this.dirty = false;
                    uploadLocalChanges();
                }
            }
        });
    }

    // 请求同步上传本地活动
    public void requestUpload(String tableName) {
        // Unlike uploadIfPending, this ignores the dirty flag and runs an upload pass on the sub
        // thread whenever a user is signed in.
        if (!ESAccountManager.sharedInstance.isSignin()) {
            return;
        }
        ESThread.defaultSubThread.asyncRun(() -> triggerUpload());
    }

    // 标记同步本地数据已更新
    public void markDirty() {
        dirty = true;
    }

    public void markDirtyForTable(String table) {
        // TextUtils.equals accepts nulls; a name other than this instance's table leaves the flag
        // unchanged.
        if (TextUtils.equals(tableName, table)) {
            dirty = true;
        }
    }

    public void fetchFarPics() {
        if (connectionPool.containsConnection("far")) {
            return;
        }
        long farCursor = getFarCursor();
        {
            String s = "farCursor=" + farCursor;
        }
        // 0 is set by a server last_update_time of 0, or by a far page with no positive
        // next_cursor.
        if (farCursor == 0) {
            return;
        }
        JSONObject request = ServerRequest.createParams();
        try {
            // An unset cursor (-1) sends only the direction, leaving the starting point to the
            // server.
            if (farCursor > 0) {
                request.put("cursor", farCursor);
            }
            request.put("direction", "far");
        } catch (JSONException err) {
        }
        {
            String s = category + " jsonRequest=" + request;
        }

        final long startTime = System.currentTimeMillis();
        ESServerConnection conn = new ESServerConnection(ServerRequest.getServerApi("user.pic") + "/v1/pic/" + category.toLowerCase() + "/query", ESConnection.HttpMethod.POST, request, new ESJsonConnection.JsonConnectionListener() {
            @Override
            public void onConnectionFailed(int responseCode, boolean needCheckNetwork, Exception err) {
                String s = err.getMessage();
            }

            @Override
            public void onConnectionSuccess(JSONObject response) {
                long duration = (System.currentTimeMillis() - startTime) / 1000;
                ESEventAnalyses.event("PicDataServerSync", "succ-duration", duration >= 30 ? "30+" : String.valueOf(duration));
                JSONArray items = response.optJSONArray("items");
                // optLong gives 0 when next_cursor is absent, which marks the far history as
                // finished.
                long nextCursor = response.optLong("next_cursor");
                saveItems(items);
                setFarCursor(nextCursor);

                // Further pages come from calling fetchFarPics again from the callback, which
                // rereads the cursor just saved.
                if (nextCursor > 0) {
                    fetchFarPics();
                }
            }
        }
        );
        conn.setConnectionTag("far");
        connectionPool.addConnection(conn);
    }
}
