/*
 * Wraps android.util.Log, adding the caller's simple class name to the tag and the caller's method
 * and line to the message. Output is gated by isEnable. A value set through enable() wins;
 * otherwise output follows ESUtils.isDebug(). The class also holds a static hook that receives
 * non-fatal throwables reported from anywhere in the app.
 */
package com.obvito.lib.utils;

import android.text.TextUtils;
import android.util.Log;

public class ESLog {
    /**
     * Null means enable() was never called, so the debug setting decides.
     */
    private static Boolean enabledOverride;

    public static void enable(boolean enable) {
        enabledOverride = enable;
    }

    public static void a(String tag, Object obj) {
        print(Log.ASSERT, tag, obj);
    }

    private static void print(int priority, String tag, Object obj) {
        if (!isEnable()) {
            return;
        }
        String msg = obj == null ? "" : String.valueOf(obj);
        // Frame 0 is print and frame 1 is the public wrapper such as d or e, so frame 2 is the
        // code that logged. Every public method must call print directly; one more layer in
        // between would report the wrong caller.
        StackTraceElement caller = new Throwable().getStackTrace()[2];
        String[] comps = caller.getClassName().split("\\.");
        // Example: tag "Net" logged from com.x.Foo becomes "Net-Foo", and a null or empty tag
        // becomes "Foo". The message then reads like "load(Line:42) - text".
        tag = TextUtils.isEmpty(tag) ? comps[comps.length - 1] : (tag + "-" + comps[comps.length - 1]);
        Log.println(priority, tag, String.format("%s(Line:%s) - %s", caller.getMethodName(), caller.getLineNumber(), msg));
    }

    public static void d(String tag, Object obj) {
        print(Log.DEBUG, tag, obj);
    }

    public static void e(String tag, Object obj) {
        print(Log.ERROR, tag, obj);
    }

    public static void i(String tag, Object obj) {
        print(Log.INFO, tag, obj);
    }

    public static boolean isEnable() {
        return enabledOverride != null ? enabledOverride : ESUtils.isDebug();
    }

    public static void v(String tag, Object obj) {
        print(Log.VERBOSE, tag, obj);
    }

    public static void w(String tag, Object obj) {
        print(Log.WARN, tag, obj);
    }

    public static void a(Object obj) {
        print(Log.ASSERT, null, obj);
    }

    public static void d(Object obj) {
        print(Log.DEBUG, null, obj);
    }

    public static void e(Object obj) {
        print(Log.ERROR, null, obj);
    }

    public static void i(Object obj) {
        print(Log.INFO, null, obj);
    }

    public static void v(Object obj) {
        print(Log.VERBOSE, null, obj);
    }

    public static void w(Object obj) {
        print(Log.WARN, null, obj);
    }

    public static NonFatalExeceptionHandler nonFatalExeceptionHandler;

    public interface NonFatalExeceptionHandler {
        void onThrowable(Throwable th);
    }

    public static void setNonFatalExeceptionHandler(NonFatalExeceptionHandler handler) {
        nonFatalExeceptionHandler = handler;
    }

    /**
     * Does nothing when no handler has been set.
     */
    public static void logNonFatalExeception(Throwable th) {
        if(nonFatalExeceptionHandler != null) {
            nonFatalExeceptionHandler.onThrowable(th);
        }
    }
}
