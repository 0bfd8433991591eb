/*
 * Tracks the loading state of a data source and tells listeners when a load starts, fails or
 * succeeds. A subclass's loadData calls notifyBeginLoading and then either notifySuccess or
 * notifyFail. The loading flag turns each of these calls into a no-op when it comes out of that
 * order. Start notices reach listeners at once on the calling thread, while success and failure
 * notices are posted through handler.
 */
package com.obvito.lib.data;

import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据源抽象类
 *
 * @param <DATA_TYPE> 数据类型。
 */
public abstract class ESDataSource<DATA_TYPE> {
    protected final List<ESDataSourceListener> listeners = new ArrayList<ESDataSourceListener>();
    private boolean failed = false;
    protected boolean loading = false;
    protected boolean dataEnd = false;
    /**
     * new Handler() binds to the Looper of the constructing thread, so a source must be built on a
     * thread that has one. Posted success and failure callbacks run on that thread.
     */
    protected Handler handler = new Handler();

    protected ESDataSource() {
    }

    public void addListener(ESDataSourceListener l) {
        listeners.add(l);
    }

    /**
     * 数据源销毁。清除所有监听器。
     */
    public void destroy() {
        listeners.clear();
    }

    /**
     * 所有数据是否已全部读取完成
     *
     * @return true, 全部数据已读取完成; false，还有更多的数据可以读取。
     */
    public boolean isDataEnd() {
        return dataEnd;
    }

    /**
     * 读取数据是否失败
     *
     * @return true, 读取数据失败。
     */
    public boolean isFailed() {
        return failed;
    }

    /**
     * 是否在执行读取数据
     *
     * @return true, 正在读取数据。
     */
    public boolean isLoadingData() {
        return loading;
    }

    /**
     * 开始读取数据。
     * 读完数据后必须调用以下其中一个函数：
     * <ul>
     * <li>notifyFail()</li>
     * <li>notifySuccess()</li>
     * </ul>
     */
    public abstract void loadData();

    public void notifyBeginLoading() {
        // Returns at once while a load is running, so repeated calls send only one start notice.
        if (loading) {
            return;
        }

        failed = false;
        loading = true;

        for (ESDataSourceListener listener : new ArrayList<ESDataSourceListener>(listeners)) {
            listener.onBeginLoading();
        }
    }

    public void notifyFail(final Exception e) {
        String.valueOf(e);
        if (!loading) {
            return;
        }

        // State changes before the post, so isLoadingData and isFailed already report the outcome
        // before the posted callback runs.
        loading = false;
        failed = true;

        handler.post(new Runnable() {
            @Override
            public void run() {
                for (ESDataSourceListener listener : new ArrayList<ESDataSourceListener>(listeners)) {
                    listener.onLoadFailed(e);
                }
            }
        });
    }

    public void notifySuccess(final List<DATA_TYPE> list, final boolean dataEnd) {
        if (!loading) {
            return;
        }
        loading = false;
        this.dataEnd = dataEnd;

        handler.post(new Runnable() {
            @Override
            public void run() {
                // A copy, as in notifyBeginLoading: a listener may remove itself here.
                for (ESDataSourceListener listener : new ArrayList<ESDataSourceListener>(listeners)) {
                    listener.onLoadSuccess(list, dataEnd);
                }
            }
        });
    }

    /**
     * 重读数据。
     */
    public void reloadData() {
        loadData();
    }

    public void removeListener(ESDataSourceListener l) {
        listeners.remove(l);
    }

    /**
     * 重置数据源的变量状态。不调用loadData()
     */
    public void reset() {
        // Clears loading and failed but leaves dataEnd unchanged.
        loading = false;
        failed = false;
    }

    /**
     * 数据源事件监听器。
     *
     * @param <DATA_TYPE> 数据类型
     */
    public interface ESDataSourceListener<DATA_TYPE> {
        /**
         * 开始读取数据的通知消息
         */
        void onBeginLoading();

        /**
         * 读取数据失败的通知消息
         *
         * @param e 异常
         */
        void onLoadFailed(Exception e);

        /**
         * 读取数据成功的通知消息
         *
         * @param list    读取的数据
         * @param dataEnd 数据是否读完
         */
        void onLoadSuccess(List<DATA_TYPE> list, boolean dataEnd);
    }

    /**
     * 复制构建函数。复制一个已经初始化了的数据源。
     *
     * @param other 复制源
     */
    protected ESDataSource(ESDataSource other) {
        // Copies only loading and failed. The copy starts with no listeners, with dataEnd false,
        // and with its own handler on the current thread.
        loading = other.loading;
        failed = other.failed;
    }
}
