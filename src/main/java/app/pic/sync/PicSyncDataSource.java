/*
 * Paged list source that first reads non-deleted local SQLite rows, newest updateTime first. Once
 * those run out, it continues with older items fetched from the server through a "far" cursor
 * saved per action in account preferences. notifySuccess catches the end of local data, sets
 * localPagesDone and reposts loadData. loadData then runs one server query on a worker thread;
 * each response saves the next cursor and ends the list when that cursor is 0 or less. destroy and
 * the worker share farConnection under the instance lock, and reset starts again from local rows.
 */
package app.pic.sync;

import com.obvito.lib.account.ESAccountManager;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.common.connection.ESConnection;
import com.obvito.lib.common.connection.ESJsonConnection;
import com.obvito.lib.common.connection.ESServerConnection;
import com.obvito.lib.data.ESDBHelper;
import com.obvito.lib.data.ESSqliteDataSource;
import com.obvito.lib.utils.ESThread;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class PicSyncDataSource<DATA_TYPE> extends ESSqliteDataSource<DATA_TYPE> {
    private final String picType;
    protected final String action;
    /**
     * False until the local rows are exhausted; it decides whether loadData queries SQLite or the
     * server.
     */
    private boolean localPagesDone;
    private ESConnection farConnection;
    /**
     * Volatile because the worker thread reads it outside the lock.
     */
    private volatile boolean destroyed;

    public PicSyncDataSource(Class<? extends ESDBHelper> databaseClass, String picType, String tableName, String action) {
        super(databaseClass, "select * from " + tableName
                + " where deleted=0 order by updateTime desc", 24);
        this.picType = picType;
        this.action = action;
    }

    public static long getFarCursor(String action) {
        // Key is built per action, e.g. "like" gives PicSyncCursor_like_local_far; -1 when never
        // saved.
        return ESAccountManager.sharedInstance.getAccountPreferences().getLong("PicSyncCursor_" + action + "_local_far", -1);
    }

    public static void saveFarCursor(String action, long cursor) {
        ESAccountManager.sharedInstance.getAccountPreferences().edit().putLong("PicSyncCursor_" + action + "_local_far", cursor).commit();
        String logMessage = "action=" + action + " cursor=" + cursor;
    }

    @Override
    public void destroy() {
        // Pairs with the locked block in loadData, so a connection is either destroyed here or
        // never started.
        synchronized (this) {
            destroyed = true;
            if (farConnection != null) {
                farConnection.destroy();
                farConnection = null;
            }
        }
        super.destroy();
    }

    @Override
    public void loadData() {
        // While the base is loading or local pages remain, the base class query runs instead of a
        // server request.
        if (isLoadingData() || !localPagesDone) {
            ESEventAnalyses.event("PicDataServerSync", "far-local", action);
            super.loadData();
        } else {
            notifyBeginLoading();
            ESThread.defaultSubThread.asyncRun(new Runnable() {
                @Override
                public void run() {
                    if (destroyed) {
                        return;
                    }
                    final long farCursor = getFarCursor(action);
                    // A cursor of 0 or less means the server has no older pages, so an empty final
                    // page ends the list.
                    if (farCursor <= 0) {
                        notifySuccess(new ArrayList<DATA_TYPE>(), true);
                    } else {
                        ESEventAnalyses.event("PicDataServerSync", "far-request", action);
                        JSONObject jsonRequest = ServerRequest.createParams();
                        try {
                            jsonRequest.put("action", action);
                            jsonRequest.put("cursor", farCursor);
                            jsonRequest.put("direction", "far");
                        } catch (JSONException e) {
                            // ignore
                        }
                        // Duration is reported in whole seconds, bucketed: 7 s gives "7", 42 s
                        // gives "30+".
                        final long startTime = System.currentTimeMillis();
                        ESConnection connection = new ESServerConnection(
                                ServerRequest.getServerApi("user.pic") + "/v1/pic/" + picType + "/query",
                                ESConnection.HttpMethod.POST, jsonRequest,
                                new ESJsonConnection.JsonConnectionListener() {
                                    @Override
                                    public void onConnectionSuccess(JSONObject jsonResponse) {
                                        final long duration = (System.currentTimeMillis() - startTime) / 1000;
                                        ESEventAnalyses.event("PicDataServerSync", "succ-duration", duration >= 30 ? "30+" : String.valueOf(duration));
                                        ESEventAnalyses.event("PicDataServerSync", "far-succ", action);
                                        JSONArray arrayResponse = jsonResponse.optJSONArray("items");
                                        // optLong gives 0 when next_cursor is missing, which ends
                                        // the list.
                                        long nextCursor = jsonResponse.optLong("next_cursor");
                                        final List<DATA_TYPE> items = parseItems(arrayResponse);
                                        // Saved before notifying, so the next loadData reads the
                                        // following page.
                                        saveFarCursor(action, nextCursor);
                                        notifySuccess(items, nextCursor <= 0);
                                        String resultMessage = "notifySuccess itemCount=" + items.size() + " next_cursor=" + nextCursor;
                                    }

                                    @Override
                                    public void onConnectionFailed(int code, boolean forceCheckNetwork, Exception exception) {
                                        ESEventAnalyses.event("PicDataServerSync", "far-fail", action);
                                        exception.getMessage();
                                        notifyFail(exception);
                                    }
                                });
                        // Published under the lock, so destroy() either sees it or has already run.
                        synchronized (PicSyncDataSource.this) {
                            // destroy may have run while the request was being built, after the
                            // check at the start of run.
                            if (destroyed) {
                                connection.destroy();
                                return;
                            }
                            farConnection = connection;
                            connection.start();
                        }
                    }
                }
            });
        }
    }

    /**
     * Converts the response's items array, which optJSONArray returns as null when the key is
     * absent.
     */
    protected abstract List<DATA_TYPE> parseItems(JSONArray arrayResponse);

    /**
     * Decides whether the end of local data continues into server pages at all.
     */
    protected abstract boolean hasServerPages();

    @Override
    public void notifySuccess(List<DATA_TYPE> items, boolean dataEnd) {
        // When the local data ends, continue with older items from the server
        if (dataEnd && !localPagesDone && hasServerPages()) {
            localPagesDone = true;
            long farCursor = getFarCursor(action);
            // Example: local rows end and the saved cursor is 500, so dataEnd turns false and
            // loading continues; with -1 it stays true and this is the final page.
            if (farCursor > 0) {
                dataEnd = false;
            }
            // An empty page that is not final is not forwarded; the server page that follows
            // supplies the items.
            if (items.size() > 0 || dataEnd) {
                super.notifySuccess(items, dataEnd);
            }
            if (!dataEnd) {
                // loading and handler come from the base class; clearing loading lets the posted
                // loadData take the server branch once isLoadingData reports false.
                loading = false;
                // Posted rather than called directly, so it runs after this notification returns.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        loadData();
                    }
                });
            }
        } else {
            super.notifySuccess(items, dataEnd);
        }
    }

    @Override
    public void reset() {
        // Local paging restarts; the saved far cursor in preferences is left as it is.
        super.reset();
        localPagesDone = false;
    }
}
