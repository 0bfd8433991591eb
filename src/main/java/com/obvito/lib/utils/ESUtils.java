package com.obvito.lib.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.obvito.lib.app.ESApplicationHelper;

import java.io.InputStream;
import java.util.Calendar;

/**
 * 通用工具函数
 */
public class ESUtils {
    private static final String TAG = "ESUtils";
    /**
     * Read once from the application's FLAG_DEBUGGABLE; null until the first call.
     */
    private static Boolean debug;

    private ESUtils() {
    }

    /**
     * 是否为调试包（应用的 android:debuggable）
     */
    public static boolean isDebug() {
        if (debug == null) {
            Context context = ESApplicationHelper.getApplication();
            if (context == null) {
                // Not initialized yet: decide later, once the application is known.
                return false;
            }
            debug = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        }
        return debug;
    }

    /**
     * Reports a condition that should never happen. It is logged with the caller's stack, and
     * execution continues, so the caller's fallback still runs.
     */
    public static void debugAssert(String message) {
        Log.e(TAG, "debugAssert: " + message, new Throwable(message));
    }

    /**
     * Runs the block; an error thrown by it goes to onError (when given) instead of the caller.
     */
    public static void tryRun(Runnable block, ESFunction.Consumer<Throwable> onError) {
        try {
            block.run();
        } catch (Throwable e) {
            e.printStackTrace();
            if (onError != null) {
                onError.accept(e);
            }
        }
    }

    public static <T> T ifNull(T value, T defaultValue) {
        return value != null ? value : defaultValue;
    }

    public static String ifEmpty(String value, String defaultValue) {
        return TextUtils.isEmpty(value) ? defaultValue : value;
    }

    /**
     * dp 转 px，四舍五入
     */
    public static int dip2px(float dip) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        if (ESApplicationHelper.getApplication() != null) {
            density = ESApplicationHelper.getContext().getResources().getDisplayMetrics().density;
        }
        return (int) (dip * density + 0.5f);
    }

    public static int getStatusBarHeight(Context context) {
        Resources resources = context.getResources();
        int resId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? resources.getDimensionPixelSize(resId) : 0;
    }

    /**
     * Sets the status bar colour. A light colour also switches the status bar icons to dark, so
     * they stay readable.
     */
    public static void setStatusBarColor(Activity activity, int color) {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        Window window = activity.getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decorView = window.getDecorView();
            int flags = decorView.getSystemUiVisibility();
            boolean light = Color.alpha(color) > 0x80
                    && (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000 > 0xc0;
            if (light) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decorView.setSystemUiVisibility(flags);
        }
    }

    /**
     * A null view is skipped.
     */
    public static void setOnClickListener(View view, View.OnClickListener listener) {
        if (view != null) {
            view.setOnClickListener(listener);
        }
    }

    /**
     * 按名称取应用的字符串资源，找不到时返回名称本身
     */
    public static String getResourceStringByName(String name) {
        Context context = ESApplicationHelper.getContext();
        int resId = context.getResources().getIdentifier(name, "string", context.getPackageName());
        if (resId == 0) {
            resId = Resources.getSystem().getIdentifier(name, "string", "android");
            if (resId != 0) {
                return Resources.getSystem().getString(resId);
            }
            return name;
        }
        return context.getString(resId);
    }

    /**
     * Decodes an image stored as a Java resource next to the given class (in its package).
     * Returns null when it is missing.
     */
    public static Bitmap getPackageBitmap(Class<?> cls, String name) {
        InputStream stream = null;
        try {
            stream = cls.getResourceAsStream(name);
            if (stream == null) {
                return null;
            }
            return BitmapFactory.decodeStream(stream);
        } finally {
            ESFileUtils.closeStream(stream);
        }
    }

    /**
     * MD5 of the UTF-8 string, as 32 lower-case hex digits. A null string counts as "".
     */
    public static String getMD5(String string) {
        return Encrypt.md5(string == null ? "" : string);
    }

    public static boolean isHttpUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public static boolean isFileUrl(String url) {
        return url != null && url.startsWith("file://");
    }

    /**
     * Whether both times fall on the same calendar day in the local time zone.
     */
    public static boolean isSameDay(long time1, long time2) {
        Calendar c1 = Calendar.getInstance();
        c1.setTimeInMillis(time1);
        Calendar c2 = Calendar.getInstance();
        c2.setTimeInMillis(time2);
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) && c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
    }

    public static boolean isNightMode() {
        Context context = ESApplicationHelper.getContext();
        int mode = context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }

    public static boolean isWifiConnected() {
        try {
            ConnectivityManager cm = (ConnectivityManager) ESApplicationHelper.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm == null) {
                return false;
            }
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                NetworkInfo info = cm.getActiveNetworkInfo();
                return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
            }
            Network network = cm.getActiveNetwork();
            NetworkCapabilities caps = network == null ? null : cm.getNetworkCapabilities(network);
            return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
        } catch (Exception e) {
            // Without ACCESS_NETWORK_STATE the state is unknown.
            e.printStackTrace();
            return false;
        }
    }

    public static boolean isAppInstalled(String packageName) {
        try {
            ESApplicationHelper.getContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens this app's page in the market app. Returns null on success, or the exception when no
     * market could be opened.
     */
    public static Exception openMarket(Context context) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + context.getPackageName()));
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return null;
        } catch (Exception e) {
            return e;
        }
    }
}
