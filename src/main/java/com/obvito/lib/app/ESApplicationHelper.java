/*
 * Holds application-wide state: the Application set once by initialize, a singleton that tracks
 * foreground status, and counters and timestamps kept in SharedPreferences named after the
 * package. initialize stores the application and runs setup, which applies the Options, counts one
 * start and registers activity lifecycle callbacks. setup then initializes ESConfig and checks for
 * an upgrade. The callbacks count started activities to detect moves to the foreground and
 * background, store timestamps, daily-open counts and the last version, send analytics events and
 * post notifications through defaultNotificationCenter. Upgrade events are passed on to the
 * Options callback and then to the registered listeners. getContext, getAppCode and getAppName
 * dereference application, so they need initialize to have run.
 */
package com.obvito.lib.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.MainThread;
import androidx.annotation.WorkerThread;

import com.obvito.lib.utils.ESUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 应用层数据缓存, 事件通知等
 */
public class ESApplicationHelper {
    private static Application application;
    private static ESApplicationHelper sharedInstance = new ESApplicationHelper();
    /**
     * Updated only by the lifecycle callbacks. backgroundTime lives in memory for the current
     * process only, while the preference copies survive restarts.
     */
    private boolean foreground;
    private long foregroundTime;
    private long backgroundTime;
    public final static ESNotificationCenter defaultNotificationCenter = new ESNotificationCenter();

    private final List<AppUpgradeListener> upgradeListeners = new ArrayList<>();
    private Options options;
    /**
     * setup overwrites this with options.channelName, which is null if setChannelName was never
     * called.
     */
    private static String channelName = "";

    private ESApplicationHelper() {

    }

    /**
     * Returns the part after the last dot of the package name; for example, "com.example.foo"
     * gives "foo". A name with no dot gives index -1, so the whole name is returned.
     */
    public static String getAppCode() {
        String packName = getContext().getPackageName();
        int index = packName.lastIndexOf('.');
        return packName.substring(index + 1);
    }

    /**
     * Returns "" when the package lookup fails.
     */
    public static String getAppName() {
        try {
            PackageManager pm = application.getPackageManager();
            ApplicationInfo packageInfo = pm.getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA);
            String name = (String) pm.getApplicationLabel(packageInfo);
            return name;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static Application getApplication() {
        return application;
    }

    public static String getChannelName() {
        return channelName;
    }

    public static Context getContext() {
        return application.getApplicationContext();
    }

    public static ESApplicationHelper getInstance() {
        return sharedInstance;
    }

    /**
     * Null options are replaced by defaults. segment is applied only when it is 0 or more, because
     * the default of -1 means it was not set.
     */
    private void setup(Options options) {
        this.options = options;
        if (options == null) {
            this.options = new Options();
        }
        if (this.options.segment >= 0) {
            ESConfig.setSegment(this.options.segment);
        }
        // Counts this launch before the callbacks exist, which is why the created-counter path
        // below skips the first start.
        recordStartTimes();
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            // This state lives in the callback object for the life of the process. firstStart
            // stays true until the first move to the foreground.
            private String lastVersion;
            boolean firstStart = true;
            int startedCounter = 0;
            int createdCounter = 0;
            private long dailyOpenTime = 0;

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                String e = "onActivityCreated " + activity.getLocalClassName() + " savedInstanceState=" + savedInstanceState;
                createdCounter += 1;
                String counterInfo = "Activity existsCounter=" + createdCounter + " (" + activity.getLocalClassName() + ")";
                // The created count returning to 1 after every activity was destroyed, while the
                // process is still alive, counts as a new start. The firstStart check avoids
                // counting the launch that setup already recorded.
                if (createdCounter == 1 && !firstStart) {
                    recordStartTimes();
                }
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                String e = "onActivityDestroyed " + activity;
                createdCounter -= 1;
            }

            @Override
            public void onActivityPaused(Activity activity) {
                String e = "onActivityPaused " + activity;
            }

            @Override
            public void onActivityResumed(Activity activity) {
                String e = "onActivityResumed " + activity;
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                String e = "onActivitySaveInstanceState " + activity + " outState=" + outState;
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Counts activities between onStart and onStop. When one activity opens another,
                // the new one starts before the old one stops, so the count reaches 0 only when
                // the app really leaves the foreground.
                startedCounter += 1;
                String e = "onActivityStarted " + activity + " counter=" + startedCounter;
                if (startedCounter == 1) {// App 前台
                    foreground = true;
                    foregroundTime = System.currentTimeMillis();
                    SharedPreferences preferences = getDefaultPreferences();
                    preferences.edit().putLong("LastForegroundTime", foregroundTime).apply();
                    String ee = "onActivitySessionStart " + activity;
                    // Config is reloaded on each return to the foreground except the first one of
                    // the process.
                    if (!firstStart) {
                        ESConfig.instance.loadConfigFile();
                    }
                    firstStart = false;

                    //黑暗模式是否开启
                    ESEventAnalyses.event("AppBasic", "NightMode",
                            Build.VERSION.SDK_INT < Build.VERSION_CODES.Q ? "NotSupported" : ESUtils.isNightMode() ? "YES" : "NO");
                    // The stored day is read from preferences once, then kept in memory.
                    if (dailyOpenTime == 0) {
                        dailyOpenTime = preferences.getLong("dailyAppOpenTime", 0);
                    }
                    // AppOpenDays goes up at most once per calendar day. The stored count stays
                    // exact, but the analytics value is bucketed: above 10000 it becomes 10000,
                    // 2000 to 10000 is rounded down to hundreds (2345 becomes 2300), 200 to 1999
                    // to tens (345 becomes 340), and below 200 it is sent as is.
                    if (!ESUtils.isSameDay(dailyOpenTime, foregroundTime)) {
                        dailyOpenTime = foregroundTime;
                        int openDays = preferences.getInt("AppOpenDays", 0) + 1;
                        SharedPreferences.Editor editor = preferences.edit();
                        editor.putLong("dailyAppOpenTime", dailyOpenTime);
                        editor.putInt("AppOpenDays", openDays);
                        editor.apply();
                        if (openDays > 10000) {
                            openDays = 10000;
                        } else if (openDays >= 2000) {
                            openDays = openDays / 100 * 100;
                        } else if (openDays >= 200) {
                            openDays = openDays / 10 * 10;
                        }
                        ESEventAnalyses.event("AppOpenDays", "days", String.valueOf(openDays));
                    }
                    // The stored version is read once, with "0.0.0" as the default, and rewritten
                    // only when the current version name differs.
                    if (TextUtils.isEmpty(lastVersion)) {
                        lastVersion = preferences.getString("lastAppOpenVersion", "0.0.0");
                    }
                    if (!TextUtils.equals(lastVersion, ESVersionManager.getAppVersionName())) {
                        lastVersion = ESVersionManager.getAppVersionName();
                        preferences.edit().putString("lastAppOpenVersion", lastVersion).apply();
                    }
                    // While an upgrade is in progress, the foreground notification is held back;
                    // notifyAfterAppUpgrade sends it later if the app is still in the foreground.
                    if (!ESVersionManager.sharedInstance.isAppUpgrading()) {
                        defaultNotificationCenter.notifyOnMainThread("obvito.lib.common.APP_ENTER_FOREGROUND");
                    }
                }
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedCounter -= 1;
                if (startedCounter == 0) {// App 后台
                    foreground = false;
                    backgroundTime = System.currentTimeMillis();
                    SharedPreferences preferences = getDefaultPreferences();
                    preferences.edit().putLong("LastBackgroundTime", backgroundTime).apply();

                    defaultNotificationCenter.notifyOnMainThread("obvito.lib.common.APP_ENTER_BACKGROUND");
                }
            }
        });
        channelName = this.options.channelName;
        ESConfig.init(this.options.configParser, this.options.assetConfigName, this.options.assetConfigFile);//在记录启动时间之后, 检查是否升级之前
        ESVersionManager.sharedInstance.checkUpgrade();
    }


    /**
     * Only the first call has any effect; later calls, including ones with different options,
     * return at once.
     */
    public static void initialize(Application application, Options options) {
        if (ESApplicationHelper.application != null) {
            return;
        }
        ESApplicationHelper.application = application;
        sharedInstance.setup(options);
    }

    /**
     * Reads AppStartTimes, adds one and writes it back; for example, 4 becomes 5.
     */
    private void recordStartTimes() {
        SharedPreferences preferences = getDefaultPreferences();
        long startTimes = preferences.getLong("AppStartTimes", 0) + 1L;
        preferences.edit().putLong("AppStartTimes", startTimes).commit();//同步写
    }

    /**
     * The listener list is guarded by its own lock. The notify methods copy it under that lock and
     * call the listeners outside it, so a listener can register another listener during a
     * callback.
     */
    public void addAppUpgradeListener(AppUpgradeListener listener) {
        synchronized (upgradeListeners) {
            upgradeListeners.add(listener);
        }
    }

    /**
     * Re-sends the foreground notification held back during the upgrade, then calls the Options
     * callback, then each registered listener in the order they were added. It reads options, so
     * setup must have run.
     */
    protected void notifyAfterAppUpgrade() {
        if (foreground) {
            defaultNotificationCenter.notifyOnMainThread("obvito.lib.common.APP_ENTER_FOREGROUND");// 补发
        }
        if (options.upgradeCallback != null) {
            options.upgradeCallback.afterAppUpgrade();
        }
        List<AppUpgradeListener> list;
        synchronized (upgradeListeners) {
            list = new ArrayList<>(upgradeListeners);
        }
        for (AppUpgradeListener listener : list) {
            listener.afterAppUpgrade();
        }
    }

    public SharedPreferences getDefaultPreferences() {
        return application.getSharedPreferences(application.getPackageName(), Context.MODE_PRIVATE);
    }

    public long getLastBackgroundTime() {
        return getDefaultPreferences().getLong("LastBackgroundTime", 0);
    }

    /**
     * Stays 0 until the app first goes to the background in this process.
     */
    public long getLastBackgroundTimeInCurrentLanuch() {
        return backgroundTime;
    }

    public long getLastForegroundTime() {
        return getDefaultPreferences().getLong("LastForegroundTime", 0);
    }

    public long getStartTimes() {
        return getDefaultPreferences().getLong("AppStartTimes", 0);
    }

    /**
     * Runs on the caller's thread: the Options callback first, then each listener in the order
     * they were added. options must be set by setup.
     */
    protected void notifyAppUpgrade(int newVersion) {
        if (options.upgradeCallback != null) {
            options.upgradeCallback.appUpgradeOnSubThread(newVersion);
        }
        List<AppUpgradeListener> list;
        synchronized (upgradeListeners) {
            list = new ArrayList<>(upgradeListeners);
        }
        for (AppUpgradeListener listener : list) {
            listener.onAppUpgrade(newVersion);
        }
    }

    public boolean isRunningForeground() {
        return getInstance().foreground;
    }

    /**
     * Builder for initialize. Each setter except setSegment returns this for chaining. A segment
     * of -1 means none is applied.
     */
    public static class Options {
        private AppUpgradeCallback upgradeCallback;
        private ESConfig.Parser configParser;
        private String assetConfigName;
        private String assetConfigFile;
        private String channelName;
        private int segment = -1;

        public Options setAppUpgradeCallback(AppUpgradeCallback upgradeCallback) {
            this.upgradeCallback = upgradeCallback;
            return this;
        }

        public Options setAssetConfigName(String configName, String configFileName) {
            this.assetConfigName = configName;
            this.assetConfigFile = configFileName;
            return this;
        }

        public Options setChannelName(String channelName) {
            this.channelName = channelName;
            return this;
        }

        public Options setConfigParser(ESConfig.Parser parser) {
            this.configParser = parser;
            return this;
        }

        public void setSegment(int segment) {
            this.segment = segment;
        }
    }

    /**
     * onAppUpgrade is annotated for a worker thread and afterAppUpgrade for the main thread,
     * matching the two notify methods.
     */
    public interface AppUpgradeListener {
        @WorkerThread
        void onAppUpgrade(int version);

        @MainThread
        void afterAppUpgrade();
    }

    /**
     * Set through Options and called before any AppUpgradeListener, for each of the two upgrade
     * events.
     */
    public interface AppUpgradeCallback {
        void appUpgradeOnSubThread(int newVersion);

        void afterAppUpgrade();
    }
}
