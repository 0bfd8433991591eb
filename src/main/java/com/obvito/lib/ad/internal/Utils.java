/*
 * Static helpers for the ad library: log-only asserts, dp-to-pixel rounding, an MD5 hex digest,
 * and a check of the active network's transport type. Both network checks share one private
 * helper. It reads the context from ESAdManager.getContext() and uses NetworkInfo below API 23 and
 * NetworkCapabilities from API 23 on. A missing context, a missing service or any exception reads
 * as not connected.
 */
package com.obvito.lib.ad.internal;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.obvito.lib.ad.ESAdManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Small helpers of the ad library (network state, dp conversion, MD5, debug asserts).
 */
public class Utils {
    private static final String TAG = "ESAd";

    /**
     * The private constructor keeps the class from being instantiated; every member is static.
     */
    private Utils() {
    }

    /**
     * Logs a condition that should never happen, with the caller's stack; execution continues.
     */
    public static void debugAssert(String message) {
        // The Throwable is only created for its stack trace and is never thrown, so the caller
        // carries on.
        Log.e(TAG, "debugAssert: " + message, new Throwable(message));
    }

    public static int dip2px(Context context, float dip) {
        // Adding 0.5 before the cast rounds positive values to the nearest pixel: 10 dp at density
        // 2.75 gives 27.5 + 0.5 = 28.
        return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * MD5 of the string's UTF-8 bytes, as 32 lower-case hex digits.
     */
    public static String getMD5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // b & 0xff turns the signed byte into 0..255, so -1 prints as ff. %02x pads 10 to
                // 0a, which keeps 16 digest bytes at exactly 32 characters.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            // A platform without the MD5 algorithm yields an empty string instead of an exception.
            return "";
        }
    }

    public static boolean isWifiConnected() {
        return hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
    }

    public static boolean isMobileConnected() {
        return hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR);
    }

    private static boolean hasTransport(int transport) {
        try {
            Context context = ESAdManager.getContext();
            // A null context from ESAdManager and a missing connectivity service both end as not
            // connected.
            ConnectivityManager cm = context == null ? null : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            // getActiveNetwork exists only from API 23.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                NetworkInfo info = cm.getActiveNetworkInfo();
                // Every transport other than Wi-Fi maps to TYPE_MOBILE, so this older path can
                // only tell Wi-Fi from mobile.
                int type = transport == NetworkCapabilities.TRANSPORT_WIFI ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
                return info != null && info.isConnected() && info.getType() == type;
            }
            Network network = cm.getActiveNetwork();
            NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
            // Only the active network is checked, so a connected Wi-Fi that is not the default
            // network reads false.
            return caps != null && caps.hasTransport(transport);
        } catch (Exception e) {
            // Without ACCESS_NETWORK_STATE the state is unknown.
            return false;
        }
    }
}
