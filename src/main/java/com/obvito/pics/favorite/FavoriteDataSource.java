/*
 * Pages the favorite pictures of one folder, either from the local Favorite table or from a server
 * query; the path is chosen once, in the constructor. When the remote "like" sync cursor is zero
 * or below, loadData hands off to the SQLite superclass and its folder query. Otherwise each
 * loadData posts the stored paging cursor to the server, imports the returned items into the local
 * database and reports them. It keeps the response's next cursor for the following call, and a
 * cursor of zero or below marks the last page.
 */
package com.obvito.pics.favorite;

import android.database.Cursor;
import android.text.TextUtils;

import app.pic.sync.PicSyncDataSource;
import app.pic.sync.ServerRequest;

import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.common.connection.ESConnection;
import com.obvito.lib.common.connection.ESJsonConnection;
import com.obvito.lib.common.connection.ESServerConnection;
import com.obvito.lib.data.ESDBHelper;
import com.obvito.lib.data.ESSqliteDataSource;
import com.obvito.pics.data.PictureItem;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteDataSource extends ESSqliteDataSource<PictureItem> {

    private final boolean localOnly;
    private final String folderId;
    /**
     * Remote paging position, starting at 0 and replaced by next_cursor after each response; it
     * has nothing to do with the Cursor parameter of readItem.
     */
    private long cursor = 0;
    private ESServerConnection connection;

    public FavoriteDataSource(Class<? extends ESDBHelper> dbClass, String folderId) {
        // The folder id is placed inside a double-quoted SQL literal with each quote doubled, so
        // an id such as a"b becomes folderID="a""b". An empty or null id selects rows whose
        // folderID is null instead. Rows flagged deleted are skipped, and the newest updateTime
        // comes first.
        super(dbClass, "select * from Favorite where folderID" + (TextUtils.isEmpty(folderId) ? " is null" : "=\"" + folderId.replace("\"", "\"\"") + "\"") + " and deleted=0 order by updateTime desc", 48);
        this.folderId = folderId;
        // Fixed for the object's lifetime, so a sync that finishes later does not switch an open
        // list to the remote path.
        localOnly = PicSyncDataSource.getFarCursor("like") <= 0;
        ESEventAnalyses.event("FavoriteFolder", "ImageList", localOnly ? "FromLocal" : "FromRemote");
    }

    @Override
    public void destroy() {
        // Cancels any request still in flight before the superclass tears down, so its callbacks
        // cannot report into a destroyed source.
        if (connection != null) {
            connection.destroy();
        }
        super.destroy();
    }

    @Override
    protected PictureItem readItem(Cursor cursor) {
        PictureItem pictureItem = new PictureItem();
        pictureItem.readCursor(cursor);
        return pictureItem;
    }

    @Override
    public void loadData() {
        // Once a page has been reported as last, further calls do nothing.
        if (dataEnd) {
            return;
        }
        if (localOnly) {
            super.loadData();
        } else {
            ESEventAnalyses.event("FavoriteFolder", "ImageList", "RemoteRequest");
            notifyBeginLoading();
            JSONObject params = ServerRequest.createParams();
            try {
                params.put("action", "like");
                params.put("cursor", cursor);
                params.put("folder_id", folderId);
                params.put("direction", "far");
            } catch (JSONException e) {
            }
            // At most one request is kept; a new load destroys the previous connection before
            // replacing it.
            if (connection != null) {
                connection.destroy();
            }
            connection = new ESServerConnection(ServerRequest.getServerApi("user.pic") + "/v1/pic/favorite/query", ESConnection.HttpMethod.POST, params, new ESJsonConnection.JsonConnectionListener() {
                @Override
                public void onConnectionFailed(int httpCode, boolean needCheckNetwork, Exception err) {
                    ESEventAnalyses.event("FavoriteFolder", "ImageList", "RemoteFail");
                    notifyFail(err);
                }

                @Override
                public void onConnectionSuccess(JSONObject jo) {
                    ESEventAnalyses.event("FavoriteFolder", "ImageList", "RemoteSucc");
                    JSONArray items = jo.optJSONArray("items");
                    // If next_cursor is absent, optLong gives 0, and the check below then marks
                    // this page as the last.
                    cursor = jo.optLong("next_cursor");
                    FavoriteDatabase db = new FavoriteDatabase();
                    List<PictureItem> data = db.importFavorites(items);
                    notifySuccess(data, cursor <= 0);
                }
            });
            connection.start();
        }
    }
}
