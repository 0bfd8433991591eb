/*
 * Loads a list of DATA_TYPE items from a JSON URL, with an optional file cache. loadData does its
 * work on ESThread.defaultSubThread. It uses the cache when it is fresh. Otherwise it starts an
 * ESHttpConnection, whose finish listener parses the body, narrows it to the root node and writes
 * the result back to the cache. Both paths end in handleResponse, which pulls out the array node,
 * turns each element into an item through the subclass's parseItem and reports the list through
 * notifySuccess. Subclasses supply getUrl and parseItem, and may override getCacheKey,
 * isDataFinished, getAssetFileName and createConnection.
 */
package com.obvito.lib.data;

import android.text.TextUtils;

import androidx.annotation.VisibleForTesting;

import com.obvito.lib.connection.ESEncodeConnection;
import com.obvito.lib.connection.ESHttpConnection;
import com.obvito.lib.utils.ESFileUtils;
import com.obvito.lib.utils.ESJSONUtils;
import com.obvito.lib.utils.ESThread;
import com.obvito.lib.utils.ESUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class ESUrlJsonDataSource<DATA_TYPE> extends ESDataSource<DATA_TYPE> {
    public final String TAG = getClass().getSimpleName();
    /**
     * Zero or less turns caching off completely: no cache file or asset is read, and because the
     * cache path stays null, the network result is not saved.
     */
    private int cacheMinutes;//缓存时间分钟数
    private String rootNodeName;//返回JSON中根节点名称
    private Map<String, String> connectionHeaders;//连接的头部属性
    private int connectionTimeout;//连接超时时间毫秒
    /**
     * Chosen over connectionTimeout only when some cached JSON (fresh, stale or from the asset)
     * was read as a fallback; zero means it is not used.
     */
    private int cacheValidConnectionTimeout;//有缓存时的连接超时时间
    private String dataArrayNodeName;//返回JSON中获取数组节点名称，rootNodeName的子节点
    /**
     * Updated only when a response contains the data array and totalNumNodeName is set; otherwise
     * it keeps the value from an earlier load.
     */
    private int totalItemsCount;//总数量
    private String totalNumNodeName;//返回总数量字段名称
    private JSONObject responseJSON;//返回的JSON
    private boolean loadedFromCache;//是否从缓存中加载数据
    /**
     * Connection of the latest network load; the next load and destroy both cancel it on the
     * sub-thread.
     */
    private ESHttpConnection httpConnection;

    public ESUrlJsonDataSource() {
    }

    public ESUrlJsonDataSource(String dataArrayNodeName) {
        this.dataArrayNodeName = dataArrayNodeName;
    }

    /**
     * rootNodeName narrows a network response to one child object before dataArrayNodeName is
     * looked up inside it.
     */
    public ESUrlJsonDataSource(String rootNodeName, String dataArrayNodeName) {
        this.rootNodeName = rootNodeName;
        this.dataArrayNodeName = dataArrayNodeName;
    }

    /**
     * 将item的JSONObject对象转化为对应DATA_TYPE数据
     */
    protected abstract DATA_TYPE parseItem(JSONObject itemObject);

    /**
     * 数据是否读完
     */
    protected boolean isDataFinished(JSONObject json) {
        return false;
    }

    /**
     * 获取缓存key，用来确保生成不同的缓存文件
     */
    protected String getCacheKey(String url) {
        // The MD5 of this key names the cache file, so two loads with equal keys read and write
        // the same file.
        return url;
    }

    @Override
    public void destroy() {
        // The cancel is posted to the same sub-thread that loadData uses.
        ESThread.defaultSubThread.asyncRun(new Runnable() {
            @Override
            public void run() {
                if (httpConnection != null) {
                    httpConnection.cancel();
                }
            }
        }, null);
        super.destroy();
    }

    /**
     * Read in place of a cache file that is empty, so bundled JSON can serve as the first-run
     * fallback; it is read only when cacheMinutes is positive.
     */
    protected String getAssetFileName() {
        return null;
    }

    public JSONObject getResponseJSON() {
        return responseJSON;
    }

    public int getTotalItemsCount() {
        return totalItemsCount;
    }

    public boolean isLoadFromCache() {
        return loadedFromCache;
    }

    @Override
    public void loadData() {
        notifyBeginLoading();

        ESThread.defaultSubThread.asyncRun(new Runnable() {
            @Override
            public void run() {
                // Any earlier connection is cancelled before the cache check, even when this load
                // is then served from cache.
                if (httpConnection != null) {
                    httpConnection.cancel();
                }

                final String url = getUrl();
                String.format("ESThread.defaultSubThread.loadData:%s", url);
                boolean fromCache = false;
                JSONObject cachedRes = null;
                String cachedFilePath = null;
                if (!TextUtils.isEmpty(url) && cacheMinutes > 0) {
                    // readCachedJSON may fall back to the asset, so cachedRes can be non-null even
                    // when no cache file exists; in that case fromCache stays false.
                    cachedFilePath = ESFileUtils.getCacheFolder() + ESUtils.getMD5(getCacheKey(url));
                    cachedRes = readCachedJSON(cachedFilePath);

                    File f = new File(cachedFilePath);
                    if (f.exists()) {
                        long cacheModifiedTime = f.lastModified();
                        long current = System.currentTimeMillis();
                        final long diff = current - cacheModifiedTime;
                        String.format("check cache: cacheMinutes=%d cacheModifiedTime=%d diff=%d", cacheMinutes, cacheModifiedTime, diff);
                        // The cache is fresh only if the file's age is positive and under
                        // cacheMinutes; 60L and 1000L make the product a long. Example:
                        // cacheMinutes=5 gives 300000 ms. A file written 120000 ms ago is used,
                        // one written 400000 ms ago is not, and a future timestamp (negative diff)
                        // is never fresh.
                        if (diff > 0 && diff < cacheMinutes * 60L * 1000L && cachedRes != null) {
                            fromCache = true;
                        }
                    }
                }

                // Stale or asset JSON is not used here; it is kept as the fallback for a failed
                // request below.
                if (fromCache) {
                    //缓存中有数据
                    handleResponse(cachedRes, true);
                } else {
                    //缓存中没有数据或缓存无效
                    httpConnection = createConnection();
                    if (httpConnection == null) {
                        // With no connection, for example an empty URL, the load reports success
                        // with an empty list and passes true where handleResponse passes
                        // isDataFinished.
                        notifySuccess(new ArrayList<>(), true);
                        return;
                    }

                    // Effectively final copies for the lambda. fcachedFilePath is null when
                    // caching is off, which skips the save.
                    final String fcachedFilePath = cachedFilePath;
                    final JSONObject fcachedRes = cachedRes;
                    httpConnection.setFinishedListenerOnCallerThread(success -> {
                        JSONObject json = null;
                        if (success) {
                            // new String decodes with the platform default charset. A body that is
                            // not a JSON object gives null and falls through to the fallback.
                            json = parseJSON(new String(httpConnection.getBody()));
                            String s = "url: " + url + " response: " + json;
                            // Root extraction happens only here, so the cache file holds the
                            // narrowed object, and cached or asset JSON goes to handleResponse as
                            // it is.
                            if (!TextUtils.isEmpty(rootNodeName) && json != null) {
                                json = ESJSONUtils.optJSONObject(json, rootNodeName);
                            }
                        }
                        if (json != null) {
                            handleResponse(json, false);
                            // Saved after handleResponse, and only for network data, so the file's
                            // modification time restarts the freshness window.
                            if (!TextUtils.isEmpty(fcachedFilePath)) {
                                String save = json.toString();
                                ESFileUtils.saveStringToFile(save, fcachedFilePath);
                            }
                        } else if (fcachedRes != null) {
                            handleResponse(fcachedRes, true);
                        } else {
                            notifyFail(httpConnection.getException());
                        }
                    });
                    // Example: with cacheValidConnectionTimeout=3000 and connectionTimeout=15000,
                    // the request gets 3000 ms when fallback JSON exists and 15000 ms otherwise;
                    // if the chosen value is 0, the connection keeps its own default.
                    if (cacheValidConnectionTimeout > 0 && fcachedRes != null) {
                        httpConnection.setTimeoutMillis(cacheValidConnectionTimeout);
                    } else if (connectionTimeout > 0) {
                        httpConnection.setTimeoutMillis(connectionTimeout);
                    }
                    if (connectionHeaders != null && !connectionHeaders.isEmpty()) {
                        httpConnection.addRequestHeaders(connectionHeaders);
                    }
                    // The listener, timeout and headers are all set before startAsync so that they
                    // apply to this request.
                    httpConnection.startAsync();
                }
            }
        }, null);
    }

    /**
     * Returning null makes loadData report an empty, finished result without touching the network.
     */
    protected ESHttpConnection createConnection() {
        String url = getUrl();
        if (TextUtils.isEmpty(url)) return null;
        return new ESEncodeConnection(url);
    }

    /**
     * 获取请求数据的url
     *
     * @return 获取url完整路径
     */
    protected abstract String getUrl();

    @VisibleForTesting
    public String onGetUrlPublic() {
        return getUrl();
    }

    /**
     * Returns null when the text read, from the file or else the asset, cannot be parsed as a JSON
     * object.
     */
    private JSONObject readCachedJSON(String cachedFilePath) {
        String jsonStr = ESFileUtils.readStringFromFile(cachedFilePath);
        if (TextUtils.isEmpty(jsonStr)) {
            jsonStr = ESFileUtils.readStringFromAsset(getAssetFileName());
        }

        try {
            return new JSONObject(jsonStr);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    protected JSONObject parseJSON(String data) {
        try {
            return new JSONObject(data);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Runs for both network and cached JSON. responseJSON and loadedFromCache are overwritten
     * before notifySuccess, so the getters describe the latest response.
     */
    protected void handleResponse(JSONObject json, boolean fromCache) {
        responseJSON = json;
        loadedFromCache = fromCache;
        List<DATA_TYPE> dataItems;
        // A missing array node yields an empty list rather than a failure; the finished flag still
        // comes from isDataFinished(json).
        JSONArray dataArray = ESJSONUtils.optJSONArray(json, dataArrayNodeName);
        if (dataArray != null) {
            if (!TextUtils.isEmpty(totalNumNodeName)) {
                totalItemsCount = ESJSONUtils.optInt(json, totalNumNodeName, 0);
            }
            dataItems = parseItems(dataArray);
        } else {
            dataItems = new ArrayList<>();
        }
        String.format("onSucc:fromCache:%s, url=%s", Boolean.toString(fromCache), getUrl());
        notifySuccess(dataItems, isDataFinished(json));
    }

    /**
     * Elements that are not JSON objects, and items for which parseItem returns null, are skipped.
     * Example: [{...}, 5, {...}] with both objects parsing yields two items.
     */
    protected List<DATA_TYPE> parseItems(JSONArray dataArray) {
        List<DATA_TYPE> dataItems = new ArrayList<>();
        for (int i = 0; i < dataArray.length(); i++) {
            JSONObject jsonItem = dataArray.optJSONObject(i);
            if (jsonItem != null) {
                DATA_TYPE item = parseItem(jsonItem);
                if (item != null) dataItems.add(item);
            }
        }
        return dataItems;
    }

    public void setCacheMinutes(int cacheMinutes) {
        this.cacheMinutes = cacheMinutes;
    }

    public void setCacheValidConnectionTimeout(int timeout) {
        this.cacheValidConnectionTimeout = timeout;
    }

    public void setConnectionHeaders(Map<String, String> headers) {
        this.connectionHeaders = headers;
    }

    public void setConnectionTimeout(int millis) {
        this.connectionTimeout = millis;
    }

    public void setDataArrayNodeName(String dataArrayNodeName) {
        this.dataArrayNodeName = dataArrayNodeName;
    }

    public void setTotalNumNodeName(String totalNumNodeName) {
        this.totalNumNodeName = totalNumNodeName;
    }
}
