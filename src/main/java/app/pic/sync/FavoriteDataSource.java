/*
 * Turns local favorite picture rows into JSON records and imports server JSON arrays back into the
 * favorites database, using the shared sync base class. It supplies the database, the local key
 * column and the server key for that base. Imported items are then broadcast to the rest of the
 * app.
 */
package app.pic.sync;

import android.database.Cursor;

import androidx.annotation.WorkerThread;

import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.data.ESDBHelper;
import com.obvito.pics.data.PictureItem;
import com.obvito.pics.favorite.FavoriteDatabase;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavoriteDataSource extends PicDataSync {
    /**
     * Single eagerly built instance; the constructor is private.
     */
    public static final FavoriteDataSource INSTANCE = new FavoriteDataSource();

    /**
     * Empty body: calling it only forces class loading, so the static initializer builds INSTANCE.
     */
    public static void prepare() {
        // ensure singleton is initialized
    }

    @WorkerThread
    public static void migrateFavoriteSyncVersion() {
        // Delegates to the base class static method of the same name; marked WorkerThread, so
        // callers must not run it on the main thread.
        PicDataSync.migrateFavoriteSyncVersion();
    }

    private FavoriteDataSource() {
        super("Favorite", "Favorite", "like");
    }

    @Override
    ESDBHelper getDatabase() {
        return new FavoriteDatabase();
    }

    @Override
    protected String getPrimaryColumn() {
        return "favoriteKey";
    }

    @Override
    protected String getServerKeyColumn() {
        return "key";
    }

    @Override
    protected void fillRecord(Cursor cursor, JSONObject record) throws JSONException {
        PictureItem item = new PictureItem();
        // PictureItem fills its fields from the cursor's current row, so the cursor must already
        // be positioned on a favorite row.
        item.readCursor(cursor);
        // The query behind the cursor must include a folderID column.
        String folderId = cursor.getString(cursor.getColumnIndex("folderID"));
        // A favorite with no folder gets no folder_id key at all.
        if (folderId != null) {
            record.put("folder_id", folderId);
        }
        record.put("attrs", item.toAttrsJson());
        record.put("search_word", item.searchWord);
    }

    @Override
    protected void saveItems(JSONArray jsonArray) {
        FavoriteDatabase database = new FavoriteDatabase();
        List<PictureItem> allItems = database.importFavorites(jsonArray);
        // An import that yields no items posts nothing; otherwise FAVORITE_SYNC_FINISHED carries
        // the imported list to observers on the main thread.
        if (allItems.size() > 0) {
            ESApplicationHelper.defaultNotificationCenter.notifyOnMainThread("FAVORITE_SYNC_FINISHED", allItems);
        }
    }
}
