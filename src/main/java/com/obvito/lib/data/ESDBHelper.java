/*
 * Wraps one SQLite database per name for a subclass that supplies the steps to create and upgrade
 * the schema. The constructor looks up or builds a shared SQLiteOpenHelper in a static cache keyed
 * by database name, opens it, and keeps the returned handles in readableDatabase and
 * writableDatabase. Every query helper then runs on readableDatabase. Inserts, updates, deletes,
 * raw SQL and transaction calls go through writableDatabase under the per-instance lock. Most
 * overloads narrow down to a few full-form methods, often by turning a key and a value into
 * "key=?" with one bound argument.
 */
package com.obvito.lib.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.obvito.lib.app.ESApplicationHelper;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Subclasses implement onCreate and onUpgrade with this object's own execSQL and write methods.
 * When this instance is the one that builds the cached helper, both hooks run from inside this
 * base constructor, before any field a subclass constructor assigns.
 */
public abstract class ESDBHelper {
    /**
     * Shared by all instances and guarded by synchronizing on the map itself. An entry stays until
     * a version change replaces it or closeAllDatabases clears the map.
     */
    private static final Map<String, VersionedDbHelper> helperCache = new HashMap<>();

    /**
     * Both fields normally hold the same open database, taken from the shared helper. The helper's
     * hooks set them early to the database being opened, so subclass hooks can already write
     * through them.
     */
    private SQLiteDatabase readableDatabase;
    private SQLiteDatabase writableDatabase;
    private final String databaseName;

    /**
     * Serializes writes and transaction calls made through this instance. Reads don't take it, and
     * separate instances on one database each have their own lock.
     */
    private Object lock = new Object();

    /**
     * The lookup, version check and creation all happen inside one synchronized block, so threads
     * constructing helpers for the same name end up sharing one open helper. Example: with a
     * cached helper built for version 2, a call with version 3 closes that helper and builds a new
     * one, and opening the new one runs onUpgrade from the stored version to 3.
     */
    public ESDBHelper(String dbName, int version) {
        this.databaseName = dbName;
        VersionedDbHelper dbHelper;
        synchronized (helperCache) {
            dbHelper = helperCache.get(dbName);
        if (dbHelper != null && dbHelper.version != version) {
            // Closing the helper also closes the database handles that instances built from it
            // still hold.
            dbHelper.close();
            dbHelper = null;
        }
        if (dbHelper == null) {
            // The anonymous helper captures this instance, so its hooks always call back into the
            // object that built it.
            dbHelper = new VersionedDbHelper(ESApplicationHelper.getContext(), dbName, null, version) {

                @Override
                public void onCreate(SQLiteDatabase d) {
                    writableDatabase = d;
                    readableDatabase = d;
                    // The open helper runs this inside a transaction when the database file has no
                    // version yet, so an exception leaves nothing created.
                    ESDBHelper.this.onCreate();
                }

                @Override
                public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
                    writableDatabase = d;
                    readableDatabase = d;
                    // An error thrown by the subclass upgrade is printed and rethrown, so the open
                    // fails and the version is not advanced.
                    try {
                        ESDBHelper.this.onUpgrade(oldVersion, newVersion);
                    } catch (Throwable e) {
                        e.printStackTrace();
                        throw new RuntimeException(e);
                    }
                }
            };
            synchronized (helperCache) {
                helperCache.put(dbName, dbHelper);
            }
        }
        }
        // The helper opens the database here, not in its constructor, so this call is what runs
        // onCreate or onUpgrade. Its result then replaces whatever the hooks stored, and on a
        // cached helper it returns the already open database.
        readableDatabase = dbHelper.getReadableDatabase();
        writableDatabase = dbHelper.getWritableDatabase();
    }

    /**
     * Builds a single column such as "MAX(price)". Returns null when the cursor is null, has no
     * row, or the value is NULL.
     */
    private Integer queryAggregate(String op, String table, String columnName, String selection, String[] selectionArgs) {
        // op and columnName are pasted into the column text, so columnName may itself be an
        // expression.
        Cursor cs = query(table, new String[]{op + "(" + columnName + ")"}, selection, selectionArgs);
        Integer result = null;
        if (cs != null) {
            if (cs.moveToFirst() && !cs.isNull(0)) {
                result = cs.getInt(0);
            }
            cs.close();
        }
        return result;
    }

    /**
     * Closes every cached helper and empties the cache. Instances built before this still hold the
     * closed databases, so new instances are needed for further access.
     */
    public static void closeAllDatabases() {
        synchronized (helperCache) {
            for (Map.Entry<String, VersionedDbHelper> helperEntry : helperCache.entrySet()) {
                helperEntry.getValue().close();
            }
            helperCache.clear();
        }
    }

    /**
     * SQLiteDatabase transactions belong to the calling thread, so beginTransaction,
     * setTransactionSuccessful and endTransaction must run in that order on one thread. Without
     * setTransactionSuccessful, endTransaction rolls the work back.
     */
    public void beginTransaction() {
        synchronized (lock) {
            writableDatabase.beginTransaction();
        }
    }

    public void clearExtraData(String table, String idColumn, int maxCount, boolean desc) {
        clearExtraData(table, idColumn, null, maxCount, desc);
    }

    /**
     * SQLITE数据的容量限制。只保留符合条件的数据量（限制条数）。
     *
     * @param table      表名
     * @param idColumn   ID列的名字。
     * @param conditions 查询数据的附加条件
     * @param maxCount   最大的数据(行)个数。
     * @param desc       删除数据方向。true，保留最大的数据，删除更小的数据；false，保留最小的数据，删除更大的数据。
     */
    public void clearExtraData(String table, String idColumn, String conditions, int maxCount, boolean desc) {
        Cursor cs = null;
        try {
            // Asks for one row at offset maxCount - 1 of the ordered ids. Example: maxCount 100
            // with desc true gives ORDER BY id DESC and limit "99,1", which reads the 100th
            // largest id, say 500. The delete then removes rows with id < 500, which keeps 100
            // rows when ids are unique. With 100 rows or fewer the cursor is empty and nothing is
            // deleted.
            cs = query(table, new String[]{idColumn}, conditions, null, idColumn + (desc ? " DESC" : ""), 1, maxCount - 1);
            if (cs != null && cs.moveToFirst()) {
                long id = cs.getLong(0);
                // Deletion only happens when the boundary id is positive.
                if (id > 0) {
                    // conditions is wrapped in parentheses so an OR inside it stays bound to the
                    // id comparison.
                    String csStr = (conditions != null ? "(" + conditions + ") AND " : "") + idColumn + (desc ? "<" : ">") + String.valueOf(id);
                    delete(table, csStr);
                }
            }
        } catch (Exception e) {
            // Errors are printed and swallowed, so the caller gets no signal that trimming failed.
            e.printStackTrace();
        } finally {
            if (cs != null) {
                cs.close();
            }
        }
    }

    /**
     * A null where clause deletes every row of the table.
     */
    public long delete(String tableName) {
        return delete(tableName, null, (String[]) null);
    }

    /**
     * Records the version it was built for, so the constructor can tell whether a cached helper
     * matches the requested version.
     */
    private static abstract class VersionedDbHelper extends SQLiteOpenHelper {
        private final int version;

        public VersionedDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
            this.version = version;
        }
    }

    public void endTransaction() {
        synchronized (lock) {
            writableDatabase.endTransaction();
        }
    }

    public void execSQL(String sql) {
        synchronized (lock) {
            writableDatabase.execSQL(sql);
        }
    }

    /**
     * Only builds the statement text; it still has to be run, for example through execSQL from
     * onUpgrade.
     */
    public String getAddColumnSQL(String tableName, String columnName, String columnType) {
        return "ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + columnType;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    /**
     * Context.getDatabasePath gives the file location whether or not the database exists yet.
     */
    public File getDatabasePath() {
        Context context = ESApplicationHelper.getContext();
        return context.getDatabasePath(databaseName);
    }

    /**
     * Only builds the statement text, like getAddColumnSQL.
     */
    public String getDeleteColumnSQL(String tableName, String columnName) {
        return "ALTER TABLE " + tableName + " DROP COLUMN " + columnName;
    }

    /**
     * Reads the key column of the first matching row, or returns defValue when no row matches. The
     * cursor is closed in finally even on the early return.
     */
    public int getIntValue(String table, String key, String whereKey, String whereValue, int defValue) {
        Cursor cs = query(table, new String[]{key}, whereKey, whereValue);
        if (cs != null) {
            try {
                if (cs.moveToFirst()) {
                    return cs.getInt(0);
                } else {
                    return defValue;
                }
            } finally {
                cs.close();
            }
        } else {
            return defValue;
        }
    }

    /**
     * Same pattern as getIntValue, reading a long.
     */
    public long getLongValue(String table, String key, String whereKey, String whereValue, long defValue) {
        Cursor cs = query(table, new String[]{key}, whereKey, whereValue);
        if (cs != null) {
            try {
                if (cs.moveToFirst()) {
                    return cs.getLong(0);
                } else {
                    return defValue;
                }
            } finally {
                cs.close();
            }
        } else {
            return defValue;
        }
    }

    public int getMax(String table, String columnName, int defValue) {
        return getMax(table, columnName, null, null, defValue);
    }

    /**
     * MAX over no rows or only NULL values gives SQL NULL, which queryAggregate turns into null,
     * so defValue is returned.
     */
    public int getMax(String table, String columnName, String selection, String[] selectionArgs, int defValue) {
        Integer result = queryAggregate("MAX", table, columnName, selection, selectionArgs);
        return result != null ? result : defValue;
    }

    public int getMin(String table, String columnName, int defValue) {
        return getMin(table, columnName, null, null, defValue);
    }

    /**
     * MIN follows the same NULL-to-defValue path as getMax.
     */
    public int getMin(String table, String columnName, String selection, String[] selectionArgs, int defValue) {
        Integer result = queryAggregate("MIN", table, columnName, selection, selectionArgs);
        return result != null ? result : defValue;
    }

    public int getRecordCount(String table) {
        return getRecordCount(table, null, null);
    }

    public int getRecordCount(String table, String selection) {
        return getRecordCount(table, selection, null);
    }

    public int getRecordCount(String table, String selection, String[] selectionArgs) {
        // COUNT(*) always yields one row, so the 0 default applies only when no cursor comes back.
        Cursor cs = query(table, new String[]{"COUNT(*)"}, selection, selectionArgs);
        int result = 0;
        if (cs != null) {
            if (cs.moveToFirst()) {
                result = cs.getInt(0);
            }
            cs.close();
        }
        return result;
    }

    public String getStringValue(String table, String key, String whereKey, String whereValue, String defValue) {
        Cursor cs = query(table, new String[]{key}, whereKey, whereValue);
        if (cs != null) {
            try {
                if (cs.moveToFirst()) {
                    return cs.getString(0);
                } else {
                    return defValue;
                }
            } finally {
                cs.close();
            }
        } else {
            return defValue;
        }
    }

    public int getSum(String table, String columnName) {
        return getSum(table, columnName, null, null);
    }

    /**
     * SUM over no rows is NULL and is reported as 0.
     */
    public int getSum(String table, String columnName, String selection, String[] selectionArgs) {
        Integer result = queryAggregate("SUM", table, columnName, selection, selectionArgs);
        return result != null ? result : 0;
    }

    public long insert(String tableName, ContentValues v) {
        synchronized (lock) {
            return writableDatabase.insert(tableName, null, v);
        }
    }

    public long insertOrIgnore(String tableName, ContentValues v) {
        synchronized (lock) {
            // With CONFLICT_IGNORE a row that breaks a constraint is skipped, and
            // insertWithOnConflict then returns -1.
            return writableDatabase.insertWithOnConflict(tableName, null, v, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    public long insertOrReplace(String tableName, ContentValues v) {
        synchronized (lock) {
            // With CONFLICT_REPLACE SQLite removes the rows that clash on a unique or primary key
            // and then inserts v.
            return writableDatabase.insertWithOnConflict(tableName, null, v, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Reads the table's column names and matches columnName against them, ignoring case. Any
     * error yields false.
     */
    public boolean isColumnExist(String tableName, String columnName) {
        boolean result = false;
        Cursor cursor = null;
        try {
            // "limit 0" returns no rows but still exposes the result's column names. A missing
            // table throws here, and the catch turns that into false.
            cursor = rawQuery("select * from " + tableName.trim() + " limit 0", null);
            if (null != cursor) {
                for (String name : cursor.getColumnNames()) {
                    if (name.equalsIgnoreCase(columnName.trim())) {
                        result = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    public boolean isExist(String tableName, String selection) {
        return isExist(tableName, selection, (String[]) null);
    }

    /**
     * Reads all columns of rows where whereKey equals whereValue.
     */
    public Cursor query(String table, String whereKey, String whereValue) {
        return query(table, null, whereKey + "=?", new String[]{whereValue}, null);
    }

    public Cursor queryByGroup(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        return readableDatabase.query(false, table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
    }

    public Cursor queryDistinct(String table, String whereKey, String whereValue) {
        return queryDistinct(table, null, whereKey + "=?", new String[]{whereValue}, null);
    }

    public Cursor queryDistinctByGroup(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having,
                                       String orderBy) {
        return readableDatabase.query(true, table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
    }

    public Cursor rawQuery(String sql) {
        return rawQuery(sql, null);
    }

    public abstract void onCreate();

    public abstract void onUpgrade(int oldVersion, int newVersion);

    public void setTransactionSuccessful() {
        synchronized (lock) {
            writableDatabase.setTransactionSuccessful();
        }
    }

    public long update(String table, String key, ContentValues v) {
        // The where value is taken from v itself. Example: key "id" and v holding id=5 update the
        // rows with id 5, setting all of v's columns.
        return update(table, v, key + "=?", new String[]{v.getAsString(key)});
    }

    public long delete(String table, String whereKey, String whereValue) {
        return delete(table, whereKey + "=?", new String[]{whereValue});
    }

    public long delete(String tableName, String whereClause) {
        return delete(tableName, whereClause, (String[]) null);
    }

    public long update(String table, String whereKey, String whereValue, ContentValues v) {
        return update(table, v, whereKey + "=?", new String[]{whereValue});
    }

    public void execSQL(String sql, Object[] bindArgs) {
        synchronized (lock) {
            writableDatabase.execSQL(sql, bindArgs);
        }
    }

    public Cursor query(String table) {
        return query(table, null, null, null, null);
    }

    public Cursor query(String table, String[] columns, String whereKey, String whereValue) {
        return query(table, columns, whereKey + "=?", new String[]{whereValue});
    }

    public Cursor query(String table, String[] columns) {
        return query(table, columns, null, null, null);
    }

    public Cursor queryDistinct(String table, String[] columns) {
        return queryDistinct(table, columns, null, null, null);
    }

    public long update(String table, ContentValues v) {
        // A null selection updates every row.
        return update(table, v, null, null);
    }

    public Cursor query(String table, String[] columns, String selection) {
        return query(table, columns, selection, null, null);
    }

    public Cursor queryDistinct(String table, String[] columns, String selection) {
        return queryDistinct(table, columns, selection, null, null);
    }

    public boolean isExist(String tableName, String whereKey, String whereValue) {
        return isExist(tableName, whereKey + "=?", new String[]{whereValue});
    }

    public boolean isExist(String tableName, String selection, String[] selectionArgs) {
        boolean result = false;
        // Fetches at most one row and reports whether any came back.
        Cursor cs = query(tableName, new String[]{"*"}, selection, selectionArgs, null, 1);
        if (cs != null) {
            result = cs.moveToFirst();
            cs.close();
        }
        return result;
    }

    public long update(String table, ContentValues v, String selection) {
        return update(table, v, selection, null);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs) {
        return query(table, columns, selection, selectionArgs, null);
    }

    public Cursor queryDistinct(String table, String[] columns, String selection, String[] selectionArgs) {
        return queryDistinct(table, columns, selection, selectionArgs, null);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String orderBy) {
        // All columns are read when columns is null. The non-distinct query overloads end here or
        // in queryByGroup.
        return readableDatabase.query(false, table, columns, selection, selectionArgs, null, null, orderBy, null);
    }

    public Cursor queryDistinct(String table, String[] columns, String selection, String[] selectionArgs, String orderBy) {
        return readableDatabase.query(true, table, columns, selection, selectionArgs, null, null, orderBy, null);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String orderBy, int maxResult, int firstResult) {
        // Parameter order is maxResult and then firstResult, the reverse of the limit text built
        // from them.
        return queryByGroup(table, columns, selection, selectionArgs, null, null, orderBy, maxResult, firstResult);
    }

    public Cursor queryDistinct(String table, String[] columns, String selection, String[] selectionArgs, String orderBy, int maxResult, int firstResult) {
        return queryDistinctByGroup(table, columns, selection, selectionArgs, null, null, orderBy, maxResult, firstResult);
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String orderBy, int maxResult) {
        return queryByGroup(table, columns, selection, selectionArgs, null, null, orderBy, maxResult);
    }

    public Cursor queryDistinct(String table, String[] columns, String selection, String[] selectionArgs, String orderBy, int maxResult) {
        return queryDistinctByGroup(table, columns, selection, selectionArgs, null, null, orderBy, maxResult);
    }

    // limit 格式为 "偏移,条数"
    public Cursor queryByGroup(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy,
                               int maxResult, int firstResult) {
        // Example: maxResult 20 and firstResult 40 give "40,20", rows 41 to 60 of the ordered
        // result.
        return readableDatabase.query(false, table, columns, selection, selectionArgs, groupBy, having, orderBy, firstResult + "," + maxResult);
    }

    public Cursor queryDistinctByGroup(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having,
                                       String orderBy, int maxResult, int firstResult) {
        return readableDatabase.query(true, table, columns, selection, selectionArgs, groupBy, having, orderBy, firstResult + "," + maxResult);
    }

    public Cursor queryByGroup(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy,
                               int maxResult) {
        // A maxResult of zero or less applies no limit.
        return readableDatabase.query(false, table, columns, selection, selectionArgs, groupBy, having, orderBy, maxResult > 0 ? String.valueOf(maxResult) : null);
    }

    public Cursor queryDistinctByGroup(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having,
                                       String orderBy, int maxResult) {
        return readableDatabase.query(true, table, columns, selection, selectionArgs, groupBy, having, orderBy, maxResult > 0 ? String.valueOf(maxResult) : null);
    }

    public Cursor rawQuery(String sql, String[] selectionArgs) {
        // Runs on readableDatabase and, like the other reads, without taking the lock.
        return readableDatabase.rawQuery(sql, selectionArgs);
    }

    public long update(String table, ContentValues v, String whereClause, String[] whereArgs) {
        synchronized (lock) {
            // Returns the number of rows changed.
            return writableDatabase.update(table, v, whereClause, whereArgs);
        }
    }

    public long delete(String table, String whereClause, String[] whereArgs) {
        synchronized (lock) {
            return writableDatabase.delete(table, whereClause, whereArgs);
        }
    }
}
