/*
 * Tracks the installed app version against the one recorded in the private "version" preferences
 * file, so the app can tell a first launch, an upgrade launch and the version it was first
 * installed at. The eager single instance reads the stored code and name in its constructor and
 * writes first-install records when none exist. checkUpgrade then moves the stored version forward
 * and runs the upgrade notifications. Static helpers read the live package version with
 * per-process caching, and fall back to preferences when the package lookup fails.
 */
package com.obvito.lib.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.obvito.lib.data.ESDBHelper;
import com.obvito.lib.utils.ESThread;

public class ESVersionManager {
    /**
     * Created when the class loads, so the constructor's preference reads and first-install writes
     * happen on first use of any member; ESApplicationHelper.getContext() must already be usable
     * by then.
     */
    public static final ESVersionManager sharedInstance = new ESVersionManager();

    /**
     * Per-process caches for the static getters; an empty name or a non-positive code counts as
     * not cached, so lookups repeat until a real value is found.
     */
    private static String cachedVersionName = "";
    private static int cachedVersionCode = -1;

    /**
     * The stored fields hold what preferences had before this launch; the current fields hold the
     * installed package's values, or the stored ones if the lookup failed.
     */
    private int storedVersionCode, currentVersionCode;
    private String storedVersionName, currentVersionName;

    private ESVersionManager() {
        SharedPreferences pref = getPreferences();
        storedVersionCode = pref.getInt("AppVersionCode", 0);
        storedVersionName = pref.getString("AppVersionName", "");

        // 获取当前安装包信息
        int newVersionCode = storedVersionCode;
        // Starting from the stored values means a failed package lookup makes current equal
        // stored, so isUpgradeLaunch stays false.
        String newVersionName = storedVersionName;
        try {
            PackageManager pm = ESApplicationHelper.getContext().getPackageManager();
            PackageInfo info = pm.getPackageInfo(ESApplicationHelper.getContext().getPackageName(), 0);
            newVersionCode = info.versionCode;
            newVersionName = info.versionName;
        } catch (Exception e) {
        }
        currentVersionCode = newVersionCode;
        currentVersionName = newVersionName;
        // A FirstAppVersionCode of 0 means nothing was ever recorded, so on first launch this
        // seeds the first, current, install and upgrade entries together; the fields read above
        // stay 0 and empty, so isUpgradeLaunch is false on this launch.
        if (pref.getInt("FirstAppVersionCode", 0) == 0) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("FirstAppVersionCode", newVersionCode);
            editor.putString("FirstAppVersionName", newVersionName);

            editor.putInt("AppVersionCode", newVersionCode);
            editor.putString("AppVersionName", newVersionName);

            editor.putLong("AppInstallTime", System.currentTimeMillis());
            editor.putLong("AppUpgradeTime", System.currentTimeMillis());
            editor.commit();
        }
    }

    private static SharedPreferences getPreferences() {
        Context context = ESApplicationHelper.getContext();
        return context.getSharedPreferences("version", Context.MODE_PRIVATE);
    }

    /**
     * Returns the live versionCode and caches it only when positive; on NameNotFoundException it
     * falls back to the code last stored in preferences, or 0.
     */
    public static int getAppVersionCode() {
        if (cachedVersionCode > 0) {
            return cachedVersionCode;
        }
        PackageManager pm = ESApplicationHelper.getContext().getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(ESApplicationHelper.getContext().getPackageName(), 0);
            cachedVersionCode = info.versionCode;
            return cachedVersionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return getPreferences().getInt("AppVersionCode", 0);
    }

    /**
     * Same lookup as getAppVersionCode but with no preference fallback, so a failed lookup returns
     * an empty string; a null versionName is cached as null, which TextUtils.isEmpty treats as
     * empty, so the next call queries again.
     */
    public static String getAppVersionName() {
        if (!TextUtils.isEmpty(cachedVersionName)) {
            return cachedVersionName;
        }
        PackageManager pm = ESApplicationHelper.getContext().getPackageManager();
        try {
            PackageInfo info = pm.getPackageInfo(ESApplicationHelper.getContext().getPackageName(), 0);
            cachedVersionName = info.versionName;
            return cachedVersionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

    public static int uniqueNumberFromVersionName(String name) {
        String[] parts = name.split("\\.");
        int[] multipliers = new int[]{1000000, 10000, 100, 1};
        int result = 0;
        int length = multipliers.length;
        for (int i = 0; i < length && i < parts.length; i++) {
            int part = 0;
            try {
                part = Integer.parseInt(parts[i]);
                // A part outside 0..99 would spill into the next slot, so it counts as 0;
                // non-numeric parts also stay 0 through the ignored exception, e.g. "1.x.3" gives
                // 1000300.
                if (part < 0 || part > 99) {
                    part = 0;
                }
            } catch (Exception ignored) {
            }
            result += part * multipliers[i];
        }
        return result;
    }

    /**
     * On an upgrade launch this saves the previous version as the Last entries, advances the
     * stored version, stamps the upgrade time and hands the upgrade work to
     * ESThread.defaultSubThread.asyncRun; otherwise it only sends notifyAfterAppUpgrade. The
     * stored fields are not refreshed after the write, so isUpgradeLaunch keeps returning true in
     * this process and another call repeats the upgrade path.
     */
    public void checkUpgrade() {
        if (isUpgradeLaunch()) {
            SharedPreferences pref = getPreferences();
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("LastAppVersionCode", storedVersionCode); // 记下上一版本的内部版本号
            editor.putString("LastAppVersionName", storedVersionName); // 记下上一版本的versionName

            editor.putInt("AppVersionCode", currentVersionCode);
            editor.putString("AppVersionName", currentVersionName);

            editor.putLong("AppUpgradeTime", System.currentTimeMillis()); // 刷新升级时间
            editor.commit();
            // Set before the work is queued, so isAppUpgrading reports true until the second
            // runnable clears it.
            this.upgrading = true;
            ESThread.defaultSubThread.asyncRun(
                    new Runnable() {
                        @Override
                        public void run() {
                            // Passes the previously stored code so listeners can tell which
                            // version they are moving from, then closes every database through
                            // ESDBHelper.
                            ESApplicationHelper.getInstance().notifyAppUpgrade(storedVersionCode);
                            ESDBHelper.closeAllDatabases();
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            upgrading = false;
                            ESApplicationHelper.getInstance().notifyAfterAppUpgrade();
                            ESApplicationHelper.defaultNotificationCenter.notifyOnMainThread("obvito.lib.common.APP_UPGRADE_FINISHED");
                        }
                    }
            );
        } else {
            ESApplicationHelper.getInstance().notifyAfterAppUpgrade(); // 不用等升级完成，直接通知一下。
        }
    }

    /**
     * Falls back to the current time when nothing was recorded, so the result is never 0.
     */
    public long getAppInstallTime() {
        long defaultValue = System.currentTimeMillis();
        return getPreferences().getLong("AppInstallTime", defaultValue);
    }

    public long getAppUpgradeTime() {
        long defaultValue = System.currentTimeMillis();
        return getPreferences().getLong("AppUpgradeTime", defaultValue);
    }

    public int getFirstAppVersionCode() { // 返回该程序第一次安装使用的版本Code
        return getPreferences().getInt("FirstAppVersionCode", 0);
    }

    public String getFirstAppVersionName() { // 返回该程序第一次安装使用的版本Name
        return getPreferences().getString("FirstAppVersionName", "");
    }

    public int getLastAppVersionCode() { // 上一次安装的版本号
        return getPreferences().getInt("LastAppVersionCode", 0);
    }

    public String getLastAppVersionName() { // 上一次安装使用的版本Name
        return getPreferences().getString("LastAppVersionName", "");
    }

    private boolean upgrading;

    public boolean isAppUpgrading() { // APP升级的动作是否正在执行
        return upgrading;
    }

    public boolean isUpgradeLaunch() { // 执行app升级了吗？
        // True only when a version was stored before and the installed code is higher: stored 5
        // and current 7 give true, while stored 0 on first launch or a downgrade from 7 to 5 gives
        // false.
        return storedVersionCode > 0 && storedVersionCode < currentVersionCode;
    }

    public boolean isUpgradeUser() { // 第一次安装的版本比当前版本低，为升级用户。
        // Compares the live code with the first-install code; a missing first-install code reads
        // as 0, so any positive current code counts as an upgrade user.
        int firstVersionCode = getPreferences().getInt("FirstAppVersionCode", 0);
        return getAppVersionCode() > firstVersionCode;
    }
}
