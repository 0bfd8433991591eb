/*
 * Keeps a per-account SQLite store of favorite pictures and the folders that group them, with soft
 * deletes and a flag that tracks whether each row has been synced with the server. Server data
 * enters through importFavorites, importFolders and saveFolder, which merge JSON into the Favorite
 * and Folder tables inside a transaction. Local edits go through addFavorite, removeFavorite and
 * moveFavoriteToFolder, which clear that flag, post a change notification on the main thread and
 * mark the sync data source dirty. The list and per-folder count queries skip rows with deleted=1
 * and treat a null folderID as uncategorized. onCreate builds the version-8 schema directly, while
 * onUpgrade walks older schemas forward one step at a time.
 */
package com.obvito.pics.favorite;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.obvito.lib.account.ESAccountManager;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.common.connection.ESServerConnection;
import com.obvito.lib.data.ESDBHelper;
import com.obvito.lib.utils.ESThread;
import com.obvito.pics.data.LocalFolder;
import com.obvito.pics.data.PictureItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.pic.sync.FavoriteDataSource;

public class FavoriteDatabase extends ESDBHelper {
    //一些表的名称
    public static final String TABLE_FAVORITE = "Favorite";
    public static final String TABLE_FOLDER = "Folder";

    //收藏项的字段
    public static final String KEY_FAVORITE_ID = "favoriteID";
    public static final String KEY_FAVORITE_KEY = "favoriteKey";
    public static final String KEY_FAVORITE_ATTRS = "attrs";
    /**
     * Soft-delete marker: 1 keeps the row as a tombstone that the list and count queries skip, 0
     * is a live favorite.
     */
    public static final String KEY_FAVORITE_DELETED = "deleted";
    /**
     * Set to 1 when a row is written from server data in importFavorites, and reset to 0 by every
     * local add, move or remove, so 0 means the row holds a change not yet synced.
     */
    public static final String KEY_FAVORITE_UPT_TO_SERVER = "updtoServer";
    public static final String KEY_FAVORITE_SEARCH_WORD = "searchWord";
    /**
     * Shares the column name "folderID" with KEY_FOLDER_ID, which the join and group by in
     * getFoldersWithPreview depend on; null means the favorite is uncategorized.
     */
    public static final String KEY_FAVORITE_FOLDER_ID = "folderID";
    public static final String KEY_FAVORITE_UPDATE_TIME = "updateTime";

    //文件夹的字段
    public static final String KEY_FOLDER_ID = "folderID";
    public static final String KEY_FOLDER_NAME = "folderName";
    public static final String KEY_FOLDER_PARENT_ID = "parentFolderID";
    public static final String KEY_FOLDER_IS_PRIVATE = "folderPrivate";
    /**
     * Secondary sort key for folders. Only saveFolder fills it on insert, and
     * resetFolderLastUpdateTime copies updateTime into it.
     */
    public static final String KEY_FOLDER_LAST_UPDATE_TIME = "lastUpdateTime";
    public static final String KEY_FOLDER_UPDATE_TIME = "updateTime";

    public FavoriteDatabase() {
        // Version 8 is the newest schema that onUpgrade handles.
        this(ESAccountManager.sharedInstance.getAccountId(), 8);
    }

    public FavoriteDatabase(String dbName) {
        this(dbName, 8);
    }

    public FavoriteDatabase(int currDBVersionObtainFromDB) {
        this(ESAccountManager.sharedInstance.getAccountId(), currDBVersionObtainFromDB);
    }

    // dbName 非空时，数据库名带上当前用户ID
    public FavoriteDatabase(String dbName, int currDBVersionObtainFromDB) {
        // Only the emptiness of dbName matters: a non-empty value of any text adds "_" plus the
        // current account ID, so an account ID of 42 gives "favorite_42", and an empty or null
        // value gives "favorite".
        super("favorite" + (TextUtils.isEmpty(dbName) ? "" : ("_" + ESAccountManager.sharedInstance.getAccountId())), currDBVersionObtainFromDB);
    }

    private void createFavoriteTable() {
        String createAccountTableSQL = "CREATE TABLE IF NOT EXISTS "
                + TABLE_FAVORITE
                + " ("
                + KEY_FAVORITE_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                + KEY_FAVORITE_KEY + " TEXT, "
                + KEY_FAVORITE_ATTRS + " TEXT, "
                + KEY_FAVORITE_DELETED + " INTEGER DEFAULT 0, "
                + KEY_FAVORITE_UPT_TO_SERVER + " INTEGER DEFAULT 0, "
                + KEY_FAVORITE_SEARCH_WORD + " TEXT, "
                + KEY_FAVORITE_FOLDER_ID + " TEXT, "
                + KEY_FAVORITE_UPDATE_TIME + " TEXT"
                + ")";

        execSQL(createAccountTableSQL);
    }

    private void createFolderTable() {
        String createAccountTableSQL = "CREATE TABLE IF NOT EXISTS "
                + TABLE_FOLDER
                + " ("
                + KEY_FOLDER_ID + " TEXT PRIMARY KEY, "
                + KEY_FOLDER_NAME + " TEXT, "
                + KEY_FOLDER_PARENT_ID + " TEXT, "
                + KEY_FOLDER_IS_PRIVATE + " INTEGER DEFAULT 0, "
                + KEY_FOLDER_LAST_UPDATE_TIME + " TEXT, "
                + KEY_FOLDER_UPDATE_TIME + " TEXT"
                + ")";

        execSQL(createAccountTableSQL);
    }

    /**
     * Plain CREATE INDEX fails if the index already exists, so this must run once per database;
     * only onCreate and the version-7 upgrade call it.
     */
    private void createIndexes() {
        execSQL("create index pickey on Favorite (favoriteKey)");
        execSQL("create index updateTime on Favorite (updateTime)");
        execSQL("create index folderID on Folder (folderID)");
    }

    /**
     * Merges server "like" records into Favorite and returns a PictureItem for every live record,
     * including those whose row was not rewritten. Records with any other action are ignored.
     */
    public List<PictureItem> importFavorites(JSONArray picItem_array) {
        List<PictureItem> pictureItems = new ArrayList<>();
        if (picItem_array == null || picItem_array.length() == 0) {
            return pictureItems;
        }
        beginTransaction();
        for (int i = 0; i < picItem_array.length(); i++) {
            JSONObject picItem_obj = picItem_array.optJSONObject(i);
            if (picItem_obj != null) {
                if (TextUtils.equals(picItem_obj.optString("action"), "like")) {
                    int deleted = picItem_obj.optInt("deleted");
                    String key = picItem_obj.optString("pic_key");
                    // A positive deleted flag from the server removes the local row outright
                    // instead of leaving a tombstone.
                    if (deleted > 0) {
                        delete(TABLE_FAVORITE, KEY_FAVORITE_KEY, key);
                    } else {
                        PictureItem item = new PictureItem();
                        item.parseJson(picItem_obj);
                        pictureItems.add(item);
                        // Returns 0 when the key has no local row, so a new record with a
                        // non-negative server time is always written. A local time of 1500 against
                        // a server time of 1200 skips the write but still keeps the item in the
                        // returned list.
                        long localUpdateTime = getFavoriteUpdateTime(TABLE_FAVORITE, key);
                        long serverUpdateTime = picItem_obj.optLong("update_time");
                        if (serverUpdateTime >= localUpdateTime) {
                            ContentValues cv = new ContentValues();
                            cv.put(KEY_FAVORITE_KEY, key);
                            cv.put(KEY_FAVORITE_ATTRS, item.toAttrsJson().toString());
                            cv.put(KEY_FAVORITE_SEARCH_WORD, item.searchWord);
                            cv.put(KEY_FAVORITE_DELETED, 0);
                            // Marked 1 because this row now matches the server.
                            cv.put(KEY_FAVORITE_UPT_TO_SERVER, 1);
                            cv.put(KEY_FAVORITE_UPDATE_TIME, serverUpdateTime);
                            String folderId = picItem_obj.optString("folder_id");
                            // An empty folder_id adds no folderID value, so the column is not
                            // overwritten with an empty string.
                            if (!TextUtils.isEmpty(folderId)) {
                                cv.put(KEY_FAVORITE_FOLDER_ID, folderId);
                            }
                            if (update(TABLE_FAVORITE, KEY_FAVORITE_KEY, cv) <= 0) {
                                insert(TABLE_FAVORITE, cv);
                            }
                        }
                    }
                }
            }
        }
        setTransactionSuccessful();
        endTransaction();
        return pictureItems;
    }

    /**
     * Merges a server folder list into Folder; folders marked as deleted are removed together with
     * their favorites, and only live folders are returned.
     */
    public List<LocalFolder> importFolders(JSONArray folder_array) {
        List<LocalFolder> folders = new ArrayList<>();
        if (folder_array == null || folder_array.length() == 0) {
            return folders;
        }
        beginTransaction();
        for (int i = 0; i < folder_array.length(); i++) {
            JSONObject folder_obj = folder_array.optJSONObject(i);
            if (folder_obj != null) {
                LocalFolder folder = new LocalFolder();
                folder.parseJson(folder_obj);
                if (folder.isDeleteMark()) {
                    deleteFolder(folder.getFolderId());
                } else {
                    folders.add(folder);
                    ContentValues cv = new ContentValues();
                    cv.put(KEY_FOLDER_ID, folder.getFolderId());
                    cv.put(KEY_FOLDER_NAME, folder.getFolderName());
                    cv.put(KEY_FOLDER_IS_PRIVATE, folder.isPrivate());
                    cv.put(KEY_FOLDER_PARENT_ID, folder.getParentFolderId());
                    // updateTime is added only when inserting, so an existing folder keeps its
                    // local updateTime; lastUpdateTime is never set here.
                    if (update(TABLE_FOLDER, KEY_FOLDER_ID, folder.getFolderId(), cv) <= 0) {
                        cv.put(KEY_FOLDER_UPDATE_TIME, folder.getUpdateTime());
                        insert(TABLE_FOLDER, cv);
                    }
                }
            }
        }
        setTransactionSuccessful();
        endTransaction();
        return folders;
    }

    /**
     * Like one step of importFolders, but an insert also sets lastUpdateTime. A null argument
     * writes nothing and returns an empty LocalFolder.
     */
    public LocalFolder saveFolder(JSONObject folder_json) {
        LocalFolder folder = new LocalFolder();
        beginTransaction();
        if (folder_json != null) {
            folder.parseJson(folder_json);
            ContentValues cv = new ContentValues();
            cv.put(KEY_FOLDER_ID, folder.getFolderId());
            cv.put(KEY_FOLDER_NAME, folder.getFolderName());
            cv.put(KEY_FOLDER_IS_PRIVATE, folder.isPrivate());
            cv.put(KEY_FOLDER_PARENT_ID, folder.getParentFolderId());
            if (update(TABLE_FOLDER, KEY_FOLDER_ID, folder.getFolderId(), cv) <= 0) {
                cv.put(KEY_FOLDER_UPDATE_TIME, folder.getUpdateTime());
                cv.put(KEY_FOLDER_LAST_UPDATE_TIME, folder.getUpdateTime());
                insert(TABLE_FOLDER, cv);
            }
        }
        setTransactionSuccessful();
        endTransaction();
        return folder;
    }

    public void resetFolderLastUpdateTime(){
        // Makes both folder sort keys equal for every folder, so either order in
        // getFoldersWithPreview gives the same result afterwards.
        execSQL("UPDATE Folder set lastUpdateTime=updateTime");
    }

    /**
     * An empty or null folderId counts live favorites whose folderID is NULL; an empty-string
     * folderID is not counted there.
     */
    public int getFavoriteCount(String folderId) {
        if (TextUtils.isEmpty(folderId)) {
            return getRecordCount(TABLE_FAVORITE, KEY_FAVORITE_FOLDER_ID + " is null" + " and " + KEY_FAVORITE_DELETED + "=0");
        } else {
            return getRecordCount(TABLE_FAVORITE, KEY_FAVORITE_FOLDER_ID + "=? and " + KEY_FAVORITE_DELETED + "=0", new String[]{folderId});
        }
    }

    public List<PictureItem> getFavorites(String folderId) {
        return queryFavorites(folderId, 0);
    }

    /*根据文件夹ID查询该文件夹下的所有不为删除的收藏项，传入的文件夹ID为""或null就查询未归类收藏项*/
    public List<PictureItem> queryFavorites(String folderId, int limitCount) {
        List<PictureItem> pictureItems = new ArrayList<>();
        Cursor cursor = null;
        if (TextUtils.isEmpty(folderId)) {
            cursor = query(TABLE_FAVORITE, null, KEY_FAVORITE_FOLDER_ID + " is null" + " and " + KEY_FAVORITE_DELETED + "=0", null, KEY_FAVORITE_UPDATE_TIME + " desc", limitCount);
        } else {
            cursor = query(TABLE_FAVORITE, null, KEY_FAVORITE_FOLDER_ID + "=? and " + KEY_FAVORITE_DELETED + "=0", new String[]{folderId}, KEY_FAVORITE_UPDATE_TIME + " desc", limitCount);
        }
        if (cursor != null) {
            // moveToFirst on an empty cursor leaves it after the last row, so the loop body never
            // runs and an empty list is returned.
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                PictureItem item = new PictureItem();
                item.readCursor(cursor);
                pictureItems.add(item);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return pictureItems;
    }

    /**
     * Returns the ID of the first folder with this exact name, or null if none; with duplicate
     * names the query sets no order, so which match is returned is not fixed.
     */
    public String getFolderIdByName(String folderName) {
        Cursor cursor = query(TABLE_FOLDER, new String[]{KEY_FOLDER_ID}, KEY_FOLDER_NAME, folderName);
        if (cursor == null) {
            return null;
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            return cursor.getString(0);
        } finally {
            cursor.close();
        }
    }

    public LocalFolder getFolder(String folderId) {
        // A null ID returns before querying; an empty string is still queried.
        if (folderId == null) {
            return null;
        }
        Cursor cursor = query(TABLE_FOLDER, null, KEY_FOLDER_ID, folderId);
        if (cursor == null) {
            return null;
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            LocalFolder folder = new LocalFolder();
            folder.readCursor(cursor);
            return folder;
        } finally {
            cursor.close();
        }
    }

    /**
     * Entry 0 is a synthetic folder for uncategorized favorites, holding their count and at most
     * the 4 newest, whatever previewCount is. Every real folder follows, newest first by
     * lastUpdateTime or updateTime as the flag selects.
     */
    public List<LocalFolder> getFoldersWithPreview(int previewCount, boolean sortByLastUpdate) {
        List<LocalFolder> folders = new ArrayList<>();
        LocalFolder root = new LocalFolder();
        root.fillPictures(getFavoriteCount(null), queryFavorites(null, 4));
        folders.add(root);

        // The inner query left-joins each folder to its live favorites, newest first, and the
        // outer query groups on folderID, so each folder yields one row that carries a count and
        // the attrs and searchWord of one favorite from its group.
        String sql = "select count(*) imageCount, T.* from"
                + " (select " + TABLE_FOLDER + ".*, "
                + TABLE_FAVORITE + "." + KEY_FAVORITE_ATTRS + ", "
                + TABLE_FAVORITE + "." + KEY_FAVORITE_SEARCH_WORD
                + " from " + TABLE_FOLDER + " left join"
                + " (select * from " + TABLE_FAVORITE + " where " + KEY_FAVORITE_DELETED + "=0) " + TABLE_FAVORITE
                + " on " + TABLE_FOLDER + "." + KEY_FOLDER_ID + "=" + TABLE_FAVORITE + "." + KEY_FAVORITE_FOLDER_ID
                + " order by " + TABLE_FAVORITE + "." + KEY_FAVORITE_UPDATE_TIME + " desc)"
                + "  T group by " + KEY_FOLDER_ID + " order by "
                + (sortByLastUpdate ? KEY_FOLDER_LAST_UPDATE_TIME: KEY_FOLDER_UPDATE_TIME)
                + " desc";
        Cursor cursor = rawQuery(sql);
        if (cursor != null) {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                LocalFolder folder = new LocalFolder();
                folder.readCursorWithPictures(cursor, true, previewCount == 1);
                // With previewCount above 1, up to previewCount newest favorites of the folder are
                // appended to its pictures by a separate query per folder.
                if (previewCount > 1) {
                    folder.pictures.addAll(queryFavorites(folder.getFolderId(), previewCount));
                }
                folders.add(folder);
                cursor.moveToNext();
            }
            cursor.close();
        }
        return folders;
    }

    /**
     * Returns 0 when the key has no row, a value importFavorites relies on to accept any new
     * server record.
     */
    public long getFavoriteUpdateTime(String tableName, String favoriteKey) {
        Cursor cursor = query(tableName, new String[]{KEY_FAVORITE_UPDATE_TIME}, KEY_FAVORITE_KEY, favoriteKey);
        if (cursor == null) {
            return 0;
        }
        try {
            if (!cursor.moveToFirst()) {
                return 0;
            }
            return cursor.getLong(0);
        } finally {
            cursor.close();
        }
    }

    /**
     * Counts every row, soft-deleted tombstones included.
     */
    public boolean hasFavorites() {
        return getRecordCount(TABLE_FAVORITE) > 0;
    }

    /**
     * The history tables (saved, shared, wallpaper) that an install from before version 7 still
     * holds; onCreate makes none of them.
     */
    public List<String> getHistoryTables() {
        List<String> tables = new ArrayList<>();
        // Each name is looked up in sqlite_master, so only tables that really exist are returned,
        // in this fixed order.
        for (String table : new String[]{"SaveFile", "SocialShare", "Wallpaper"}) {
            if (isExist("sqlite_master", "type='table' and name=?", new String[]{table})) {
                tables.add(table);
            }
        }
        return tables;
    }


    public boolean isFavoriteItem(String tableName, PictureItem pictureItem) {
        // The URL path is the same key that addFavorite stores, so both methods agree on identity.
        String favoriteKey = pictureItem.getUrlPath();
        return isFavoriteKey(tableName, favoriteKey);
    }

    public boolean isFavoriteKey(String tableName, String favoriteKey) {
        if (TextUtils.isEmpty(favoriteKey)) {
            return false;
        }
        Cursor cursor = query(tableName, new String[]{KEY_FAVORITE_DELETED}, KEY_FAVORITE_KEY, favoriteKey);
        if (cursor == null) {
            return false;
        }
        try {
            // A missing row and a tombstone with deleted=1 both give false.
            if (!cursor.moveToFirst()) {
                return false;
            }
            int deleted = cursor.getInt(0);
            return deleted == 0 ? true : false;
        } finally {
            cursor.close();
        }
    }

    public boolean isFavoriteInFolder(String tableName, String folderId, String favoriteKey) {
        if (TextUtils.isEmpty(favoriteKey)) {
            return false;
        }
        Cursor cursor = null;
        // With no folder given, a row counts as uncategorized if its folderID is NULL or an empty
        // string.
        if (TextUtils.isEmpty(folderId)) {
            cursor = query(tableName, new String[]{KEY_FAVORITE_DELETED}, KEY_FAVORITE_KEY + "=? and ("+ KEY_FAVORITE_FOLDER_ID + " is null or " + KEY_FAVORITE_FOLDER_ID + "='')", new String[]{favoriteKey});
        } else {
            cursor = query(tableName, new String[]{KEY_FAVORITE_DELETED}, KEY_FAVORITE_KEY + "=? and "+ KEY_FAVORITE_FOLDER_ID + "=?", new String[]{favoriteKey, folderId});
        }
        if (cursor == null) {
            return false;
        }
        try {
            if (!cursor.moveToFirst()) {
                return false;
            }
            int deleted = cursor.getInt(0);
            return deleted == 0 ? true : false;
        } finally {
            cursor.close();
        }
    }

    public void cleanupFavoritesAsync() {
        // Runs on the shared background thread, so the caller returns before any row is marked.
        ESThread.defaultSubThread.asyncRun(new Runnable() {
            @Override
            public void run() {
                markStaleFavoritesDeleted(TABLE_FAVORITE);
            }
        });
    }

    public void markStaleFavoritesDeleted(String tableName) {
        Cursor cursor = null;
        try {
            // Reads updateTime from the first row of a newest-first query of live favorites, with
            // 1 and 1999 passed through to the helper as its last two arguments.
            cursor = query(tableName, new String[]{KEY_FAVORITE_UPDATE_TIME},
                    KEY_FAVORITE_DELETED + "=" + 0,
                    null, KEY_FAVORITE_UPDATE_TIME + " DESC", 1, 1999);
            if (cursor != null && cursor.moveToFirst()) {
                long deleteFromTime = cursor.getLong(0);
                // Rows with an updateTime strictly below the cutoff become tombstones, while rows
                // equal to it stay live. A cutoff of 0 or no returned row changes nothing.
                if (deleteFromTime > 0) {
                    ContentValues values = new ContentValues();
                    values.put(KEY_FAVORITE_DELETED, 1);
                    update(tableName, values, KEY_FAVORITE_UPDATE_TIME + "<" + deleteFromTime);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    /**
     * 把所有的收藏，拷贝到指定的DB的指定收藏里面去
     */
    public void copyFavoritesTo(String tableName, FavoriteDatabase targetDB) {
        // Reads every row from this database and writes into targetDB inside a single transaction
        // on the target.
        Cursor cursor = query(tableName);
        if (cursor != null) {
            targetDB.beginTransaction();
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                PictureItem item = new PictureItem();
                item.readCursor(cursor);
                String picKey = item.getUrlPath();
                String updateTime = cursor.getString(cursor.getColumnIndex(KEY_FAVORITE_UPDATE_TIME));
                String folderId = cursor.getString(cursor.getColumnIndex(KEY_FAVORITE_FOLDER_ID));
                boolean deleted = cursor.getInt(cursor.getColumnIndex(KEY_FAVORITE_DELETED)) != 0;
                // Soft-deleted rows are not copied, so a removed favorite stays removed. updtoServer
                // is not copied, so copied rows get the column default of 0 for it. Keys already
                // present in the target are skipped.
                if (!deleted && !targetDB.isExist(TABLE_FAVORITE, KEY_FAVORITE_KEY, picKey)) {
                    ContentValues values = new ContentValues();
                    values.put(FavoriteDatabase.KEY_FAVORITE_KEY, picKey);
                    values.put(FavoriteDatabase.KEY_FAVORITE_SEARCH_WORD, item.searchWord);
                    values.put(FavoriteDatabase.KEY_FAVORITE_ATTRS, item.toAttrsJson().toString());
                    values.put(FavoriteDatabase.KEY_FAVORITE_UPDATE_TIME, updateTime);
                    if (!TextUtils.isEmpty(folderId)) {
                        values.put(KEY_FAVORITE_FOLDER_ID, folderId);
                    }
                    targetDB.insert(tableName, values);
                }
                cursor.moveToNext();
            }
            targetDB.setTransactionSuccessful();
            targetDB.endTransaction();
            cursor.close();
        }
    }

    /**
     * Each favorite in the folder goes through removeFavorite, so unsynced rows are hard-deleted
     * and synced ones become tombstones. Returns true only if the folder row itself was removed.
     * An empty ID makes getFavorites select the uncategorized favorites instead.
     */
    public boolean deleteFolder(String id) {
        List<PictureItem> folderPics = getFavorites(id);
        for (int i = 0; i < folderPics.size(); i++) {
            removeFavorite(TABLE_FAVORITE, folderPics.get(i));
        }
        if (delete(TABLE_FOLDER, KEY_FOLDER_ID + "=?", new String[]{id}) > 0) {
            return true;
        }
        return false;
    }

    public void addFavorite(PictureItem pictureItem, String folderId) {
        String urlPath = pictureItem.getUrlPath();

        // Removing any earlier row with the same key, tombstone or not, makes the insert below
        // start from a fresh row with deleted and updtoServer at their default of 0. The
        // "add_restore" event is logged when such a row existed.
        if (delete(TABLE_FAVORITE, KEY_FAVORITE_KEY, urlPath) > 0) {
            ESEventAnalyses.event("Favorite", "Label", "add_restore");
        }

        ContentValues cv = new ContentValues();
        cv.put(KEY_FAVORITE_KEY, urlPath);
        cv.put(KEY_FAVORITE_ATTRS, pictureItem.toAttrsJson().toString());
        cv.put(KEY_FAVORITE_SEARCH_WORD, pictureItem.searchWord);
        // The timestamp comes from the server clock, so it can be compared with server update_time
        // values in importFavorites.
        cv.put(KEY_FAVORITE_UPDATE_TIME, ESServerConnection.getServerTime());
        if (!TextUtils.isEmpty(folderId)) {
            cv.put(KEY_FAVORITE_FOLDER_ID, folderId);
        }
        if (insert(TABLE_FAVORITE, cv) > 0) {
            ESEventAnalyses.event("Favorite", "Label", "add");
        } else {
            ESEventAnalyses.event("Favorite", "Label", "addFail");
        }
        // Same notification name that removeFavorite builds from TABLE_FAVORITE plus
        // "_FAVORITE_CHANGED".
        ESApplicationHelper.defaultNotificationCenter.notifyOnMainThread("Favorite_FAVORITE_CHANGED", urlPath);
        FavoriteDataSource.INSTANCE.markDirty();
    }

    public void removeFavorite(String tablename, PictureItem pictureItem) {
        String urlPath = pictureItem.getUrlPath();

        long effect = 0;
        ContentValues cv = new ContentValues();
        // A row whose updtoServer is 0 is dropped outright.
        effect = delete(tablename, KEY_FAVORITE_KEY + "=? and " + KEY_FAVORITE_UPT_TO_SERVER + "=" + 0, new String[]{urlPath});
        // Otherwise the row is kept as a tombstone with deleted=1 and updtoServer reset to 0, so
        // the removal still shows up as an unsynced change.
        if (effect <= 0) {
            cv.clear();
            cv.put(KEY_FAVORITE_DELETED, 1);
            cv.put(KEY_FAVORITE_UPT_TO_SERVER, 0); //标记为尚未同步到服务器
            effect = update(tablename, KEY_FAVORITE_KEY, urlPath, cv);
        }

        // Analytics records "remove" if either the delete or the tombstone update touched a row;
        // the notification and dirty mark are sent in both cases.
        if (effect > 0) {
            ESEventAnalyses.event("Favorite", "Label", "remove");
        } else {
            ESEventAnalyses.event("Favorite", "Label", "removeFail");
        }
        ESApplicationHelper.defaultNotificationCenter.notifyOnMainThread(tablename + "_FAVORITE_CHANGED", urlPath);
        FavoriteDataSource.INSTANCE.markDirty();
    }

    public void moveFavoriteToFolder(String favoriteKey, String toFolderId) {
        ContentValues cv = new ContentValues();
        // A null toFolderId stores NULL, which moves the favorite to the uncategorized group.
        cv.put(KEY_FAVORITE_FOLDER_ID, toFolderId);
        cv.put(KEY_FAVORITE_UPT_TO_SERVER, 0);
        // The notification and dirty mark are sent only when a row with this key was changed.
        if (update(TABLE_FAVORITE, KEY_FAVORITE_KEY, favoriteKey, cv) > 0) {
            ESApplicationHelper.defaultNotificationCenter.notifyOnMainThread("Favorite_FAVORITE_CHANGED", favoriteKey);
            FavoriteDataSource.INSTANCE.markDirty();
        }
    }

    /**
     * Only updateTime changes; lastUpdateTime keeps its value until resetFolderLastUpdateTime
     * copies it across.
     */
    public void setFolderUpdateTime(String folderID, long updateTime) {
        ContentValues cv = new ContentValues();
        cv.put(KEY_FOLDER_UPDATE_TIME, updateTime);
        update(TABLE_FOLDER, KEY_FOLDER_ID, folderID, cv);
    }

    /**
     * Returns null for an empty key, for a key with no row, and for an uncategorized row alike, so
     * callers cannot tell these cases apart.
     */
    public String getFavoriteFolderId(String favoriteKey) {
        if (TextUtils.isEmpty(favoriteKey)) {
            return null;
        }

        Cursor cursor = query(TABLE_FAVORITE, new String[]{KEY_FAVORITE_FOLDER_ID}, KEY_FAVORITE_KEY, favoriteKey);
        if (cursor == null) {
            return null;
        }
        try {
            if (cursor.moveToFirst()) {
                return cursor.getString(0);
            }
            return null;
        } finally {
            cursor.close();
        }
    }

    @Override
    public void onCreate() {
        // A fresh database gets every current column at once, so none of the onUpgrade steps apply
        // to it.
        createFavoriteTable();
        createFolderTable();
        createIndexes();
    }

    @Override
    public void onUpgrade(int oldVersion, int newVersion) {
        // The blocks are cumulative: going from 4 to 8 runs the version 5, 6 and 7 steps in order,
        // and skips the last block because that one needs an old version of at least 7.
        if (oldVersion < 3 && newVersion >= 3) {
            execSQL(getAddColumnSQL(TABLE_FAVORITE, KEY_FAVORITE_DELETED, "INTEGER  DEFAULT 0"));
            execSQL(getAddColumnSQL(TABLE_FAVORITE, KEY_FAVORITE_UPT_TO_SERVER, "INTEGER  DEFAULT 0"));
        }
        if (oldVersion < 5 && newVersion >= 5) {
            execSQL(getAddColumnSQL(TABLE_FAVORITE, KEY_FAVORITE_SEARCH_WORD, "TEXT"));
        }
        if (oldVersion < 6 && newVersion >= 6) {
            // Removes every tombstone and sets updtoServer to 0 on all remaining rows, so each
            // favorite counts as unsynced again.
            delete(TABLE_FAVORITE, KEY_FAVORITE_DELETED, "1");
            ContentValues cv = new ContentValues();
            cv.put(KEY_FAVORITE_UPT_TO_SERVER, "0");
            update(TABLE_FAVORITE, cv);
        }
        if (oldVersion < 7 && newVersion >= 7) {
            // Clears the history tables; SocialShare is handled only for old versions of 2 or
            // higher.
            delete("SaveFile");
            delete("Wallpaper");
            if (oldVersion >= 2) {
                delete("SocialShare");
            }
            execSQL(getAddColumnSQL(TABLE_FAVORITE, KEY_FAVORITE_FOLDER_ID, "TEXT"));
            // Folder and all three indexes are created here for the first time, which keeps
            // createIndexes to a single run on this path.
            createFolderTable();
            createIndexes();
        }
        // Below version 7 the Folder table is created above with lastUpdateTime already present.
        if (oldVersion >= 7 && oldVersion < 8 && newVersion >= 8) {
            execSQL(getAddColumnSQL(TABLE_FOLDER, KEY_FOLDER_LAST_UPDATE_TIME, "TEXT"));
        }
    }
}
