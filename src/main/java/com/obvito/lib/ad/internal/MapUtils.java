/*
 * Reads values out of nested configuration trees built from Maps and Lists, addressed by dotted
 * key paths with optional list indexes such as "ads.banner[0].id". getObject resolves a path to a
 * raw value, and each typed getter converts that value. When the path is missing or the type
 * doesn't fit, a getter falls back to the caller's default, or to an empty string, list or map.
 * merge folds one tree into another recursively.
 */
package com.obvito.lib.ad.internal;

import android.graphics.Color;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MapUtils
{
    /**
     * A regex for a literal dot, because String.split takes a regular expression.
     */
    private static final String SPLIT_REGULAR = "\\.";// 路径分隔符

    /**
     * True for any non-null value, including one that a typed getter would reject and replace with
     * its default.
     */
    public static boolean exists(Map<String, Object> configMap, String... keys)
    {
        return getObject(configMap, keys) != null;
    }

    /**
     * Only a real Boolean counts; a string such as "true" yields def.
     */
    public static boolean getBoolean(Map<String, Object> tree, boolean def, String... keys)
    {
        Object obj = getObject(tree, keys);
        if (obj != null && obj instanceof Boolean)
        {
            return (boolean) obj;
        }
        return def;
    }

    /**
     * Only strings are parsed, using the formats Color.parseColor accepts; any other type, or a
     * string it rejects, yields def.
     */
    public static int getColor(Map<String, Object> tree, int def, String... keys)
    {
        Object obj = getObject(tree, keys);
        if (obj != null && obj instanceof String)
        {
            try
            {
                return Color.parseColor((String) obj);
            }
            catch (Exception e)
            {
                return def;
            }
        }
        return def;
    }

    /**
     * Accepts Float, Integer, Double and trimmed numeric strings; a Long or any other Number type
     * yields def. For example, " 2.5 " gives 2.5.
     */
    public static double getDouble(Map<String, Object> tree, double def, String... keys)
    {
        Object obj = getObject(tree, keys);
        if (obj == null)
        {
            return def;
        }
        if (obj instanceof Float)
        {
            return (Float) obj;
        }
        if (obj instanceof Integer)
        {
            return (Integer) obj;
        }
        if (obj instanceof Double)
        {
            return (Double) obj;
        }
        if (obj instanceof String)
        {
            try
            {
                return Double.parseDouble(((String) obj).trim());
            }
            catch (NumberFormatException e)
            {
                return def;
            }
        }
        return def;
    }

    public static float getFloat(Map<String, Object> tree, float def, String... keys)
    {
        Object obj = getObject(tree, keys);
        if (obj == null)
        {
            return def;
        }
        if (obj instanceof Float)
        {
            return (Float) obj;
        }
        if (obj instanceof Integer)
        {
            return (Integer) obj;
        }
        if (obj instanceof Double)
        {
            return ((Double) obj).floatValue();
        }
        if (obj instanceof String)
        {
            try
            {
                return Float.parseFloat(((String) obj).trim());
            }
            catch (NumberFormatException e)
            {
                return def;
            }
        }
        return def;
    }

    /**
     * Doubles and Floats are truncated toward zero, so 3.9 gives 3 and -3.9 gives -3. Strings must
     * be whole numbers, so "3.5" yields def.
     */
    public static int getInteger(Map<String, Object> tree, int def, String... keys)
    {
        Object obj = getObject(tree, keys);
        if (obj == null)
        {
            return def;
        }
        if (obj instanceof Integer)
        {
            return (Integer) obj;
        }
        if (obj instanceof Double)
        {
            return ((Double) obj).intValue();
        }
        if (obj instanceof Float)
        {
            return ((Float) obj).intValue();
        }
        if (obj instanceof String)
        {
            try
            {
                return Integer.parseInt(((String) obj).trim());
            }
            catch (NumberFormatException e)
            {
                return def;
            }
        }
        return def;
    }

    /**
     * Returns the stored list itself, so changes to it affect the tree. A missing or non-list
     * value gives a new empty ArrayList that is not stored in the tree.
     */
    public static <E> List<E> getList(Map<String, Object> tree, String... keys)
    {
        Object obj = getObject(tree, keys);
        if (obj != null && obj instanceof List)
        {
            return (List<E>) obj;
        }
        return new ArrayList<E>();
    }

    /**
     * Unlike getInteger, this also accepts Long values; Double and Float values are truncated
     * toward zero.
     */
    public static long getLong(Map<String, Object> tree, long def, String... keys)
    {
        Object obj = getObject(tree, keys);
        if (obj == null)
        {
            return def;
        }
        if (obj instanceof Integer)
        {
            return (Integer) obj;
        }
        if (obj instanceof Long)
        {
            return (Long) obj;
        }
        if (obj instanceof Double)
        {
            return ((Double) obj).longValue();
        }
        if (obj instanceof Float)
        {
            return ((Float) obj).longValue();
        }
        if (obj instanceof String)
        {
            try
            {
                return Long.parseLong(((String) obj).trim());
            }
            catch (NumberFormatException e)
            {
                return def;
            }
        }
        return def;
    }

    /**
     * Returns the stored map itself, or a new, unstored empty HashMap when the value is missing or
     * is not a Map.
     */
    public static <E> Map<String, E> getMap(Map<String, Object> tree, String... keys)
    {
        Object obj = getObject(tree, keys);
        if (obj != null && obj instanceof Map)
        {
            return (Map<String, E>) obj;
        }
        return new HashMap<String, E>();
    }

    /**
     * All keys are split on dots and joined into one path, skipping null or empty entries, so (t,
     * "a.b", "c") and (t, "a", "b.c") resolve the same path. A null or empty tree gives null,
     * while a path with no usable keys returns the tree itself.
     */
    public static Object getObject(Map<String, Object> tree, String... keys)
    {
        if (tree == null || tree.isEmpty())
        {
            return null;
        }
        List<String> keyList = new ArrayList<String>();
        for (String key : keys)
        {
            if (TextUtils.isEmpty(key))
            {
                continue;
            }
            String[] kk = key.split(SPLIT_REGULAR);
            for (String k : kk)
            {
                keyList.add(k);
            }
        }

        Object obj = tree;
        int i = 0;
        for (String key : keyList)
        {
            int headIndex = key.indexOf('[');
            int tailIndex = -1;
            // A bracket counts only when '[' is not the first character and a ']' follows it.
            // Otherwise the whole segment is used as a map key, so "[0]" looks up the literal key
            // "[0]".
            if (headIndex <= 0 || (tailIndex = key.indexOf(']', headIndex)) <= 0)
            {
                headIndex = -1;
            }
            int index = -1;
            // 检查是否有[ ]的标记
            if (headIndex > 0)
            {
                // 获取数字部分
                try
                {
                    String str = key.substring(headIndex + 1, tailIndex);
                    index = Integer.parseInt(str);
                    // 截取key部分
                    key = key.substring(0, headIndex);
                }
                catch (Exception e)
                {
                }
            }
            // The cast holds because the first step starts at the tree, and every later step runs
            // only after the Map check below.
            obj = ((Map) obj).get(key);

            // Example: "items[2]" on {items: [a, b, c]} gives c. An index past the end, or a value
            // that is not a List, ends the lookup with null.
            if (index >= 0)
            {
                // 检查当前数据是否是List
                if (obj instanceof List)
                {
                    List list = (List) obj;
                    if (index >= list.size())
                    {
                        return null;
                    }
                    obj = list.get(index);
                }
                else
                {
                    return null;
                }
            }

            i++;
            // 最后一个key处，不再进行Map判断
            if (i == keyList.size())
            {
                break;
            }
            // 检查中途是否已经结束，或类型不支持
            if (obj == null || !(obj instanceof Map))
            {
                return null;
            }
        }
        return obj;
    }

    /**
     * Any non-null value is converted with String.valueOf, so numbers and maps come back as text.
     * A missing path gives "" rather than null.
     */
    public static String getString(Map<String, Object> tree, String... keys)
    {
        Object obj = getObject(tree, keys);
        if (obj != null)
        {
            return String.valueOf(obj);
        }
        return "";
    }

    /**
     * Copies src into dest in place. Keys that are absent or hold null in dest are added, maps on
     * both sides are merged recursively, and other collisions are overwritten only when replace is
     * true. Values are stored by reference, so dest ends up sharing nested maps taken from src.
     */
    public static void merge(Map dest, Map src, boolean replace)
    {
        Set<Map.Entry> entrys = src.entrySet();
        for (Map.Entry entry : entrys)
        {
            Object obj = dest.get(entry.getKey());
            // 不存在元素，直接存入元素
            if (obj == null)
            {
                dest.put(entry.getKey(), entry.getValue());
            }
            // 存在元素时，如果两个元素都是Map类型，则对元素进行合并
            // 否则，如果要替换，则按照替换方式进行合并
            else if (obj instanceof Map && entry.getValue() instanceof Map)
            {
                merge((Map) obj, (Map) entry.getValue(), replace);
            }
            else
            {
                if (replace)
                {
                    dest.put(entry.getKey(), entry.getValue());
                }
            }
        }
    }
}
