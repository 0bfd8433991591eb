/*
 * Reads app-level manifest meta-data values as strings for the push SDK credentials and Umeng
 * settings; each getter wraps one fixed key.
 */
package com.obvito.lib.push;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

public class PushConfigHelper {
    /**
     * Reads the value as a String first. If that gives null or empty, it reads the value again as
     * an int and turns it into a string, because numeric manifest values are stored as integers
     * and getString returns null for them. For example, a value of 12345 gives "12345". A missing
     * key gives getInt's default of 0, so the result is "0". If the package lookup fails or there
     * is no meta-data bundle, both reads throw and "" is returned.
     */
    public static String getMetaData(Context context, String key) {
        String value = "";
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            value = bundle.getString(key);
        } catch (Exception e) {
            // 读取失败时保留空字符串
        }
        if (TextUtils.isEmpty(value)) {
            try {
                ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = appInfo.metaData;
                int appid = bundle.getInt(key);
                value = String.valueOf(appid);
            } catch (Exception e) {
                // 按整数读取也失败时保留原值
            }
        }
        return value;
    }

    public static String getOppoAppKey(Context context) {
        return getMetaData(context, "com.oppo.push.app_key");
    }

    public static String getOppoAppSecret(Context context) {
        return getMetaData(context, "com.oppo.push.app_secret");
    }


    public static String getXiaoMiID(Context context) {
        return getMetaData(context, "com.xiaomi.push.id");
    }

    public static String getXiaoMiKey(Context context) {
        return getMetaData(context, "com.xiaomi.push.key");
    }

    //com.meizu.push.app_id
    public static String getMeizuAppID(Context context) {
        return getMetaData(context, "com.meizu.push.app_id");
    }

    //com.meizu.push.app_key
    public static String getMeizuAppKey(Context context) {
        return getMetaData(context, "com.meizu.push.app_key");
    }

    public static String getChannelName(Context context) {
        return getMetaData(context, "UMENG_CHANNEL");
    }

    public static String getUmengAppKey(Context context) {
        return getMetaData(context, "UMENG_APPKEY");
    }

    public static String getUmengMsgSecret(Context context) {
        return getMetaData(context, "UMENG_MESSAGE_SECRET");
    }

}
