/*
 * Reads typed values from nested Map/List trees, such as those built by ESJSONUtils.jsonToMap, by
 * a key path. getObject performs the walk. Each typed getter converts what it finds and returns
 * its default, or a new empty collection, when the value is missing or of an unhandled type. merge
 * recursively folds one map into another.
 */
package com.obvito.lib.utils;

import android.graphics.Color;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ESMapUtils {
    /**
     * Also false when the key is present but maps to null.
     */
    public static boolean exists(Map<String, Object> root, String... keys) {
        return getObject(root, keys) != null;
    }

    public static boolean getBoolean(Map<String, Object> root, boolean defaultValue, String... keys) {
        Object o = getObject(root, keys);
        if (o != null && o instanceof Boolean) {
            return (boolean) o;
        }
        return defaultValue;
    }

    /**
     * Only String values are read, through Color.parseColor, for example "#FF0000". A numeric
     * value or an unparsable string gives the default.
     */
    public static int getColor(Map<String, Object> root, int defaultValue, String... keys) {
        Object o = getObject(root, keys);
        if (o != null && o instanceof String) {
            try {
                return Color.parseColor((String) o);
            } catch (Exception e) {
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    /**
     * Handles Float, Integer, Double and numeric String. A Long or any other type falls through to
     * the default.
     */
    public static double getDouble(Map<String, Object> root, double defaultValue, String... keys) {
        Object o = getObject(root, keys);
        if (o != null) {
            if (o instanceof Float) {
                return ((Float) o).doubleValue();
            } else if (o instanceof Integer) {
                return ((Integer) o).doubleValue();
            } else if (o instanceof Double) {
                return (double) o;
            } else if (o instanceof String) {
                try {
                    return Double.parseDouble(((String) o).trim());
                } catch (NumberFormatException e) {
                    return defaultValue;
                }
            }
        }
        return defaultValue;
    }

    public static float getFloat(Map<String, Object> root, float defaultValue, String... keys) {
        Object o = getObject(root, keys);
        if (o != null) {
            if (o instanceof Float) {
                return (float) o;
            } else if (o instanceof Integer) {
                return ((Integer) o).floatValue();
            } else if (o instanceof Double) {
                return ((Double) o).floatValue();
            } else if (o instanceof String) {
                try {
                    return Float.parseFloat(((String) o).trim());
                } catch (NumberFormatException e) {
                    return defaultValue;
                }
            }
        }
        return defaultValue;
    }

    /**
     * Double and Float are truncated toward zero, so 3.9 gives 3. A String such as "3.9" fails
     * parseInt and gives the default, and a Long is not handled.
     */
    public static int getInteger(Map<String, Object> root, int defaultValue, String... keys) {
        Object o = getObject(root, keys);
        if (o != null) {
            if (o instanceof Integer) {
                return (int) o;
            } else if (o instanceof Double) {
                return ((Double) o).intValue();
            } else if (o instanceof Float) {
                return ((Float) o).intValue();
            } else if (o instanceof String) {
                try {
                    return Integer.parseInt(((String) o).trim());
                } catch (NumberFormatException e) {
                    return defaultValue;
                }
            }
        }
        return defaultValue;
    }

    /**
     * The cast is unchecked, so the element type is not verified. The empty list returned for a
     * missing value is not stored back into root.
     */
    public static <E> List<E> getList(Map<String, Object> root, String... keys) {
        Object o = getObject(root, keys);
        if (o != null && o instanceof List) {
            return (List<E>) o;
        } else {
            return new ArrayList<>();
        }
    }

    /**
     * Long and every other handled type convert; a decimal string such as "12.5" fails parseLong
     * and gives the default.
     */
    public static long getLong(Map<String, Object> root, long defaultValue, String... keys) {
        Object o = getObject(root, keys);
        if (o != null) {
            if (o instanceof Long) {
                return (long) o;
            } else if (o instanceof Integer) {
                return ((Integer) o).longValue();
            } else if (o instanceof Double) {
                return ((Double) o).longValue();
            } else if (o instanceof Float) {
                return ((Float) o).longValue();
            } else if (o instanceof String) {
                try {
                    return Long.parseLong(((String) o).trim());
                } catch (NumberFormatException e) {
                    return defaultValue;
                }
            }
        }
        return defaultValue;
    }

    public static <E> Map<String, E> getMap(Map<String, Object> root, String... keys) {
        Object o = getObject(root, keys);
        if (o != null && o instanceof Map) {
            return (Map<String, E>) o;
        } else {
            return new HashMap<>();
        }
    }

    /**
     * Each vararg may itself hold dots, and null or empty args are skipped, so getObject(root,
     * "a.b", "c[0]") walks a, b, c and then element 0 of c. Every segment but the last must land
     * on a Map. With no usable keys the loop never runs and root itself is returned. A null or
     * empty root gives null.
     */
    public static Object getObject(Map<String, Object> root, String... keys) {
        if (root == null || root.isEmpty()) {
            return null;
        }
        List<String> keyBundle = new ArrayList<>();
        for (String k : keys) {
            if (!TextUtils.isEmpty(k)) {
                String[] split = k.split("\\.");
                for (String item : split) {
                    keyBundle.add(item);
                }
            }
        }
        Object result = root;
        Map holder = root;
        int fullOrder = 0;
        for (String key : keyBundle) {
            int arrayIndex = -1;
            int openBracket = key.indexOf('[');
            // A segment like "list[3]" indexes into a List. openBracket > 0 requires a name before the
            // bracket, and an unparsable index keeps the segment as a plain key.
            if (openBracket > 0) {
                int closeBracket = key.indexOf(']', openBracket);
                if (closeBracket > 0) {
                    try {
                        arrayIndex = Integer.parseInt(key.substring(openBracket + 1, closeBracket));
                        key = key.substring(0, openBracket);
                    } catch (Exception ignored) {
                    }
                }
            }
            // The bracket suffix has already been stripped here, so a List is looked up by its
            // bare name.
            result = holder.get(key);
            if (arrayIndex >= 0) {
                if (!(result instanceof List)) {
                    result = null;
                    break;
                } else if (arrayIndex >= ((List) result).size()) {
                    result = null;
                    break;
                } else {
                    result = ((List) result).get(arrayIndex);
                }
            }
            fullOrder++;
            // The last segment's value is returned whatever its type, null included.
            if (fullOrder == keyBundle.size()) {
                break;
            } else if (result != null && result instanceof Map) {
                holder = (Map) result;
            } else {
                // Any inner segment that does not reach a Map ends the whole lookup with null.
                result = null;
                break;
            }
        }
        return result;
    }

    /**
     * String.valueOf turns non-strings into text, so a Double 3.0 gives "3.0"; a missing value
     * gives "".
     */
    public static String getString(Map<String, Object> root, String... keys) {
        Object o = getObject(root, keys);
        if (o != null) {
            return String.valueOf(o);
        }
        return "";
    }

    /**
     * Keys that are absent in map, or that map to null, are copied from mergeSrc. When both sides
     * hold Maps, they are merged recursively. Any other existing value is replaced only when
     * overwrite is true. Copied values go in as the same objects, so a Map taken from mergeSrc and
     * later merged into also changes inside mergeSrc.
     */
    public static void merge(Map map, Map mergeSrc, boolean overwrite) {
        Set<Map.Entry<String, Object>> entries = mergeSrc.entrySet();
        Object ov;
        for (Map.Entry<String, Object> entry : entries) {
            ov = map.get(entry.getKey());
            if (ov != null) {
                if (ov instanceof Map && entry.getValue() instanceof Map) {
                    merge((Map) ov, (Map) entry.getValue(), overwrite);
                } else if (overwrite) {
                    map.put(entry.getKey(), entry.getValue());
                }
            } else {
                map.put(entry.getKey(), entry.getValue());
            }
        }
    }
}
