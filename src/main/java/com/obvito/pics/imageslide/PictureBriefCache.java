/*
 * Process-wide singleton caching picture briefs by key in a 100-entry LRU. requestLoad starts a
 * task that fetches briefs through PictureApi; the task sits in loadingTasks while in flight so
 * isLoading and shouldLoad can skip repeat requests. Every registered listener hears LOADING at
 * start and SUCCESS or FAILURE at the end of any task, not only the key it registered under.
 */
package com.obvito.pics.imageslide;

import android.text.TextUtils;
import android.util.LruCache;

import com.obvito.lib.connection.ESConnection;
import com.obvito.pics.data.PictureApi;
import com.obvito.pics.data.PictureData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PictureBriefCache {
    private final LruCache<String, PictureData.PictureBrief> briefCache = new LruCache<>(100);// 存储图片简要信息，最多100个
    /**
     * Keyed by a caller-chosen string; putting the same key again replaces the earlier listener.
     */
    private final Map<String, LoadListener> listeners = new HashMap<>();//回调监听器
    private final List<BriefLoadTask> loadingTasks = new ArrayList<>();//当前正在加载列表

    public enum LoadState {LOADING, SUCCESS, FAILURE}

    private static final PictureBriefCache instance;

    static {
        instance = new PictureBriefCache();
    }

    private PictureBriefCache() {
    }

    public static PictureBriefCache getInstance() {
        return instance;
    }

    public void putListener(String listenerKey, LoadListener listener) {
        listeners.put(listenerKey, listener);
    }

    public PictureData.PictureBrief getBrief(String key) {
        return briefCache.get(key);
    }

    public boolean hasBrief(String key) {
        // Goes through get, so a check also refreshes the entry's LRU position.
        return briefCache.get(key) != null;
    }

    public boolean isLoading(String key) {
        for (BriefLoadTask task : loadingTasks) {
            if (task.keys.contains(key))
                return true;
        }
        return false;
    }

    public boolean shouldLoad(String key) {
        // True only for a non-empty key that is neither cached nor part of a running task.
        return !TextUtils.isEmpty(key) && !hasBrief(key) && !isLoading(key);
    }

    public void removeListener(LoadListener listener) {
        // Matches by identity and collects keys first, because removing from a HashMap while
        // iterating its entry set throws.
        List<String> listenerKeys = new ArrayList<>();
        for (Map.Entry<String, LoadListener> e : listeners.entrySet()) {
            if (e.getValue() == listener)
                listenerKeys.add(e.getKey());
        }
        for (String key : listenerKeys) {
            listeners.remove(key);
        }
    }

    public void requestLoad(String key) {
        // Always sends a new request; callers check shouldLoad first to avoid duplicates.
        BriefLoadTask task = new BriefLoadTask(key);
        task.start();
    }


    public interface LoadListener {
        void onLoadStateChanged(LoadState state);
    }

    private class BriefLoadTask {

        private ESConnection.FinishedListener finishedListener;
        private final List<String> keys = new ArrayList<>();

        public BriefLoadTask(String key) {
            this.keys.add(key);
        }

        private void onLoaded(final PictureData.PicturesBriefList list) {
            // Removed before notifying so isLoading already reports false when listeners react.
            loadingTasks.remove(this);

            if (list != null) {
                for (PictureData.PictureBrief data : list.pictures) {
                    // Each returned brief is stored under its own pic_key.
                    briefCache.put(data.pic_key, data);
                }
            }
            if (finishedListener != null) {
                finishedListener.finished(list != null);
            }
            for (Map.Entry<String, LoadListener> entry : listeners.entrySet()) {
                // A null list means failure; listeners receive only the state, not the key.
                entry.getValue().onLoadStateChanged(list != null ? LoadState.SUCCESS : LoadState.FAILURE);
            }
        }

        public void start() {
            // 发送请求
            PictureApi.loadPictureBriefs(keys, 5, 4, this::onLoaded);
            for (Map.Entry<String, LoadListener> entry : listeners.entrySet()) {
                entry.getValue().onLoadStateChanged(LoadState.LOADING);
            }
            loadingTasks.add(this);
        }
    }
}
