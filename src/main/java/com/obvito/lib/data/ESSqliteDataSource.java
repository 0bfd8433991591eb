/*
 * Loads pages of rows from a fixed SQL query on a background thread and turns each row into an
 * item through readItem. When pageSize is positive, each load appends a limit from offset, then
 * advances offset by the rows read. Successive calls therefore walk forward, and reset rewinds to
 * the first page.
 */
package com.obvito.lib.data;

import android.database.Cursor;

import com.obvito.lib.utils.ESThread;

import java.util.ArrayList;
import java.util.List;

public abstract class ESSqliteDataSource<DATA_TYPE> extends ESDataSource<DATA_TYPE> {
    private final Class<? extends ESDBHelper> dbHelperClass;
    private int offset = 0;
    private final String baseSql;
    private final int pageSize;

    public ESSqliteDataSource(Class<? extends ESDBHelper> dbHelperClass, String sql, int pageSize) {
        this.dbHelperClass = dbHelperClass;
        this.baseSql = sql;
        this.pageSize = pageSize;
    }

    @Override
    public void destroy() {
        super.destroy();
    }

    @Override
    public void loadData() {
        if (isLoadingData()) {
            return;
        }
        notifyBeginLoading();
        ESThread.defaultSubThread.asyncRun(new Runnable() {
            @Override
            public void run() {
                Cursor cs = null;
                List<DATA_TYPE> result = new ArrayList<>();
                try {
                    String sql = baseSql;
                    if (pageSize > 0) {
                        sql += " limit " + offset + "," + pageSize;
                    }
                    // newInstance needs a public no-argument constructor on the helper class.
                    cs = dbHelperClass.newInstance().rawQuery(sql);
                    cs.moveToFirst();
                    while (!cs.isAfterLast()) {
                        DATA_TYPE item = readItem(cs);
                        if (item != null) {
                            result.add(item);
                        }
                        cs.moveToNext();
                    }
                    // With pageSize 20, a page of 20 rows leaves more to load, while 7 rows marks
                    // the end.
                    boolean end = pageSize <= 0 || cs.getCount() < pageSize;
                    notifySuccess(result, end);

                    offset += cs.getCount();
                } catch (Exception e) {
                    notifyFail(e);
                } finally {
                    if (cs != null) {
                        cs.close();
                    }
                }
            }
        }, null);
    }

    @Override
    public void reset() {
        super.reset();
        offset = 0;
    }

    protected abstract DATA_TYPE readItem(Cursor cs);
}
