/*
 * Reads values out of a JSONObject by a dotted path such as "user.tags[1].name". Each getter
 * splits the path on dots. resolveParent walks every segment but the last to reach the object that
 * holds the value, and org.json's opt method then reads the last segment with a default. When a
 * step of the path is missing, the walk yields an empty JSONObject, so lookups return the default
 * rather than throwing. jsonToMap and jsonToList recursively turn a JSON tree into plain Maps and
 * Lists.
 */
package com.obvito.lib.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ESJSONUtils {
    /**
     * A path of "." splits into an empty array, and the read then uses the empty key. A path of ""
     * splits into one empty segment.
     */
    private static String lastKey(String[] keys) {
        return keys.length == 0 ? "" : keys[keys.length - 1];
    }

    /**
     * A null json is treated as an empty object, and a path of zero or one segments reads from the
     * root itself. Each inner segment descends into a nested JSONObject, or parses a string value
     * as JSON text, so JSON embedded inside strings can be walked too. Any other value ends the
     * walk. Example: for ["user","tags[1]","name"] the walk goes to json.user, then to element 1
     * of its "tags" array, and returns that object.
     */
    private static JSONObject resolveParent(JSONObject json, String[] keys) {
        JSONObject parent = json == null ? new JSONObject() : json;
        if (keys.length <= 1) {
            return parent;
        }
        for (int i = 0; i < keys.length - 1; i++) {
            if (parent == null) {
                break;
            }
            String key = keys[i];
            int arrayIndex = -1;
            JSONObject next;
            // A segment like "items[2]" selects element 2 of the array "items". openBracket > 0 requires a
            // name before the bracket, and an index that does not parse leaves the segment as a
            // plain key.
            int openBracket = key.indexOf('[');
            if (openBracket > 0) {
                int closeBracket = key.indexOf(']', openBracket);
                if (closeBracket > 0) {
                    try {
                        arrayIndex = Integer.parseInt(key.substring(openBracket + 1, closeBracket));
                        key = key.substring(0, openBracket);
                    } catch (Exception ignored) { }
                }
            }
            if (arrayIndex >= 0) {
                JSONArray array = parent.optJSONArray(key);
                // An index past the end, or an element that is not an object, ends the walk.
                // Strings stored inside arrays are not parsed as JSON here.
                next = array == null || arrayIndex >= array.length() ? null : array.optJSONObject(arrayIndex);
            } else {
                Object o = parent.opt(key);
                if (o instanceof JSONObject) {
                    parent = (JSONObject) o;
                    // Skips the assignment below, because parent already holds the next object.
                    continue;
                } else if (o instanceof String) {
                    try {
                        next = new JSONObject((String) o);
                    } catch (JSONException e) {
                        next = null;
                    }
                } else {
                    next = null;
                }
            }
            parent = next;
        }
        // Falling back to an empty object lets callers' opt calls return their defaults instead of
        // failing on null.
        return parent == null ? new JSONObject() : parent;
    }

    public static boolean optBoolean(JSONObject json, String key, boolean defaultValue) {
        String[] keys = key.split("\\.");
        JSONObject parent = resolveParent(json, keys);
        return parent.optBoolean(lastKey(keys), defaultValue);
    }

    public static double optDouble(JSONObject json, String key) {
        return optDouble(json, key, 0);
    }

    public static double optDouble(JSONObject json, String key, double defaultValue) {
        String[] keys = key.split("\\.");
        JSONObject parent = resolveParent(json, keys);
        return parent.optDouble(lastKey(keys), defaultValue);
    }

    public static int optInt(JSONObject json, String key) {
        return optInt(json, key, 0);
    }

    public static int optInt(JSONObject json, String key, int defaultValue) {
        String[] keys = key.split("\\.");
        JSONObject parent = resolveParent(json, keys);
        return parent.optInt(lastKey(keys), defaultValue);
    }

    public static JSONArray optJSONArray(JSONObject json, String key) {
        String[] keys = key.split("\\.");
        JSONObject parent = resolveParent(json, keys);
        return ESUtils.ifNull(parent.optJSONArray(lastKey(keys)), new JSONArray());
    }

    public static JSONObject optJSONObject(JSONObject json, String key) {
        String[] keys = key.split("\\.");
        JSONObject parent = resolveParent(json, keys);
        return ESUtils.ifNull(parent.optJSONObject(lastKey(keys)), new JSONObject());
    }

    public static long optLong(JSONObject json, String key) {
        return optLong(json, key, 0);
    }

    public static long optLong(JSONObject json, String key, long defaultValue) {
        String[] keys = key.split("\\.");
        JSONObject parent = resolveParent(json, keys);
        return parent.optLong(lastKey(keys), defaultValue);
    }

    public static String optString(JSONObject json, String key) {
        return optString(json, key, "");
    }

    public static String optString(JSONObject json, String key, String defaultValue) {
        String[] keys = key.split("\\.");
        JSONObject parent = resolveParent(json, keys);
        return parent.optString(lastKey(keys), defaultValue);
    }

    /**
     * Nested objects become Maps and nested arrays become Lists, recursively. Every other element,
     * including org.json's null marker, is added exactly as stored.
     */
    public static List jsonToList(JSONArray jsonArray) {
        List result = new ArrayList();
        for (int i = 0; i < jsonArray.length(); i++) {
            Object o = jsonArray.opt(i);
            if (o instanceof JSONObject) {
                result.add(jsonToMap((JSONObject) o));
            } else if (o instanceof JSONArray) {
                result.add(jsonToList((JSONArray) o));
            } else {
                result.add(o);
            }
        }
        return result;
    }

    public static Map<String, Object> jsonToMap(JSONObject jsonObject) {
        // A HashMap is used, so the key order of the JSON object is not kept.
        Map<String, Object> result = new HashMap<>();
        Iterator<String> iterator = jsonObject.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            Object o = jsonObject.opt(key);
            if (o instanceof JSONObject) {
                result.put(key, jsonToMap((JSONObject) o));
            } else if (o instanceof JSONArray) {
                result.put(key, jsonToList((JSONArray) o));
            } else {
                result.put(key, o);
            }
        }
        return result;
    }
}
