/*
 * Keeps process-wide app state: the Application object, the most relevant current activity, and a
 * shared event bus and cache. The constructor stores the singleton, and onCreate registers
 * lifecycle callbacks before running three initializers in a fixed order. Those callbacks count
 * started activities. The first start marks the app foreground and posts an enter-foreground
 * event, and the last stop marks it background and posts an enter-background event. The static
 * activity getters return null until the matching callbacks have run at least once.
 */
package com.obvito.lib.common.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import androidx.appcompat.app.AppCompatActivity;

import com.obvito.lib.common.cache.LruCache;
import com.obvito.lib.common.util.Logger;
import com.obvito.lib.init.LibraryInitializer;

public class ESApplication extends Application {
    /**
     * Assigned in the constructor, so getInstance is non-null from the moment the Application
     * object exists.
     */
    private static ESApplication instance;
    /**
     * Before any resume this holds the first created activity; after that it holds the most
     * recently resumed one.
     */
    private static Activity currentActivity;
    private static AppCompatActivity currentAppCompatActivity;
    /**
     * Shared bus that all lifecycle and memory notifications are posted to, each as a plain
     * event-name string.
     */
    public static final EventBus eventBus = new EventBus();
    public static final LruCache cache = new LruCache(10);

    public ESApplication() {
        instance = this;
    }

    public static ESApplication getInstance() {
        return instance;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    public static AppCompatActivity getCurrentAppCompatActivity() {
        return currentAppCompatActivity;
    }

    /**
     * Written only by the lifecycle callbacks in onCreate; read through isInForeground and
     * onForeground.
     */
    private boolean inForeground;

    /**
     * 获取SharedPreferences
     */
    public SharedPreferences getSharedPreferences() {
        // The preferences file is named after the package and opened in private mode, so every
        // caller shares one file.
        return getInstance().getSharedPreferences(getInstance().getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * 获取应用的名称
     */
    public String getAppLabel() {
        // Stays empty when the package lookup throws, so callers get an empty string rather than
        // null.
        String appName = "";
        try {
            PackageManager packageManager = getInstance().getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(getInstance().getPackageName(), PackageManager.GET_META_DATA);
            appName = (String) packageManager.getApplicationLabel(applicationInfo);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appName;
    }

    /**
     * 获取友盟渠道名
     */
    public String getUmengChannel() {
        String umengChannel = null;
        try {
            ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            if (appInfo.metaData != null) {
                umengChannel = appInfo.metaData.getString("UMENG_CHANNEL");
            }
        } catch (PackageManager.NameNotFoundException e) {}
        // Empty when the metadata bundle is absent, the UMENG_CHANNEL key is missing or the lookup
        // throws, so the result is never null.
        return umengChannel != null ? umengChannel : "";
    }

    public boolean isInForeground() {
        // Reads the flag from the singleton instead of this receiver.
        return getInstance().inForeground;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            // Counts activities between onStart and onStop. Trace: A starts (1, foreground), B
            // starts (2), A stops (1), B stops (0, background). Switching screens does not report
            // background because the new activity starts before the old one stops.
            private int counter = 0;

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                Logger.debug("onActivityCreated " + activity + " savedInstanceState=" + savedInstanceState);
                // Only the first created activity is taken here; later creations wait for
                // onActivityResumed to replace it.
                if (currentActivity == null) {
                    currentActivity = activity;
                }
                if (currentAppCompatActivity == null && activity instanceof AppCompatActivity) {
                    currentAppCompatActivity = (AppCompatActivity) activity;
                }
            }

            @Override
            public void onActivityStarted(Activity activity) {
                counter++;
                Logger.debug("onActivityStarted " + activity + " counter=" + counter);
                if (counter == 1) {
                    inForeground = true;
                    Logger.debug("onActivitySessionStart " + activity);
                    eventBus.post("obvito.lib.common.APP_ENTER_FOREGROUND");
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
                Logger.debug("onActivityResumed " + activity);
                currentActivity = activity;
                // A resumed activity that is not an AppCompatActivity leaves the previous
                // AppCompat reference in place.
                if (activity instanceof AppCompatActivity) {
                    currentAppCompatActivity = (AppCompatActivity) activity;
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                Logger.debug("onActivityPaused " + activity);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                counter--;
                Logger.debug("onActivityStopped " + activity + " counter=" + counter);
                if (counter == 0) {
                    inForeground = false;
                    Logger.debug("onActivitySessionEnd " + activity);
                    eventBus.post("obvito.lib.common.APP_ENTER_BACKGROUND");
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                Logger.debug("onActivitySaveInstanceState " + activity + " outState=" + outState);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                Logger.debug("onActivityDestroyed " + activity);
            }
        });

        // These run only after the callbacks are registered, in this order.
        StartupTask.run();
        ModuleInitializer.initialize();
        LibraryHub.INSTANCE.start();
    }

    /**
     * Hook for subclasses; does nothing by default.
     */
    protected void handleCode(int code) {}

    protected void onForeground() {
        LibraryInitializer.initialize();
        // Runs the library initializer on every call, but re-posts the foreground event only while
        // an activity is started.
        if (inForeground)
            eventBus.post("obvito.lib.common.APP_ENTER_FOREGROUND");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Low-memory warnings reach subscribers through the same bus as the foreground and
        // background events.
        eventBus.post("obvito.lib.common.LOW_MEMORY_WARNING");
    }
}
