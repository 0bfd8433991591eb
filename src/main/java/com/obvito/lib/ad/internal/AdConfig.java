/*
 * Static facade that reads typed configuration values by key path. Every lookup goes to MapUtils,
 * using whatever map the current ESAdManager.ConfigCallback returns at that moment. Until
 * setConfigCallback installs another callback, lookups hit a private HashMap that this class never
 * fills, so the getters return their default, an empty string, or an empty list or map.
 */
package com.obvito.lib.ad.internal;

import com.obvito.lib.ad.ESAdManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdConfig
{
    /**
     * Backing map for the default callback; it is only reachable through that callback's
     * getConfigMap.
     */
    private static Map configMap = new HashMap<String, Object>();
    private static ESAdManager.ConfigCallback configCallback = new ESAdManager.ConfigCallback()
    {
        @Override
        public Map getConfigMap()
        {
            return configMap;
        }
    };

    public static boolean exists(String... keys)
    {
        return MapUtils.exists(configCallback.getConfigMap(), keys);
    }

    public static boolean getBoolean(boolean def, String... keys)
    {
        return MapUtils.getBoolean(configCallback.getConfigMap(), def, keys);
    }

    public static double getDouble(float def, String... keys)
    {
        return MapUtils.getDouble(configCallback.getConfigMap(), def, keys);
    }

    public static float getFloat(float def, String... keys)
    {
        return MapUtils.getFloat(configCallback.getConfigMap(), def, keys);
    }

    public static int getInteger(int def, String... keys)
    {
        return MapUtils.getInteger(configCallback.getConfigMap(), def, keys);
    }

    public static <E> List<E> getList(String... keys)
    {
        return (List<E>) MapUtils.getList(configCallback.getConfigMap(), keys);
    }

    public static long getLong(long def, String... keys)
    {
        return MapUtils.getLong(configCallback.getConfigMap(), def, keys);
    }

    public static <E> Map<String, E> getMap(String... keys)
    {
        return (Map<String, E>) MapUtils.getMap(configCallback.getConfigMap(), keys);
    }

    public static String getString(String... keys)
    {
        return MapUtils.getString(configCallback.getConfigMap(), keys);
    }

    /**
     * Changes the source for all later lookups. The map is fetched again on every getter call, so
     * a callback may hand back a different map over time. The callback must not be null, because
     * each getter calls it directly.
     */
    public static void setConfigCallback(ESAdManager.ConfigCallback callback)
    {
        configCallback = callback;
    }
}
