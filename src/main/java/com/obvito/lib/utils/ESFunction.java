/*
 * Builds typed lists from JSON arrays through a caller-supplied parser, and runs work on a new
 * thread with the result delivered through a Handler on the calling thread. The nested interfaces
 * are the small functional types these methods take.
 */
package com.obvito.lib.utils;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ESFunction {
    /**
     * 解析数组里的json对象
     * @param jsonArray json数组
     * @param itemParser 一个子节点的解析函数
     * @param <T> List具体类型
     * @return json化的链表，解析失败的自动漏掉
     */
    @Nullable
    public static <T> List<T> parseListFromJsonArray(@Nullable JSONArray jsonArray, Function<JSONObject, T> itemParser) {
        // A null array gives null. Elements that are not JSON objects, and objects the parser maps
        // to null, are left out: [{a}, 5, {b}] with {b} rejected gives one element.
        if (jsonArray == null) {
            return null;
        }
        List<T> resultList = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject item = jsonArray.optJSONObject(i);
            if (item != null) {
                T data = itemParser.apply(item);
                if (data != null) {
                    resultList.add(data);
                }
            }
        }
        return resultList;
    }

    @Nullable
    public static <T> List<T> parseListFromJsonString(@NonNull String jsonData, @NonNull String key, Function<JSONObject, T> itemParser) {
        try {
            // Malformed JSON gives null, and so does a missing key or a non-array value through
            // optJSONArray.
            JSONObject json = new JSONObject(jsonData);
            JSONArray jsonArray = json.optJSONArray(key);
            return ESFunction.parseListFromJsonArray(jsonArray, itemParser);
        } catch (JSONException e) {
            return null;
        }
    }

    @Nullable
    public static <T> List<T> parseListFromJsonString(@NonNull JSONObject json, @NonNull String key, Function<JSONObject, T> itemParser) {
        JSONArray jsonArray = json.optJSONArray(key);
        return ESFunction.parseListFromJsonArray(jsonArray, itemParser);
    }
    public interface Consumer<T> {
        void accept (T object);
    }

    public interface Callable<T> {
        T call();
    }
    public interface Function<T, R> {
        R apply(T obj);
    }
    public static <T> void runAsync(Callable<T> run, Consumer<T> callback) {
        // new Handler() binds to the calling thread's Looper, so runAsync needs a thread that has
        // one, and the callback runs there. If run.call throws, the worker thread ends and the
        // callback never runs.
        Handler mainThread = new Handler();
        Thread child = new Thread(() -> {
            T data = run.call();
            mainThread.post(() -> {
                if (callback != null) {
                    callback.accept(data);
                }
            });
        });
        child.start();
    }
}
