/*
 * Holds the app's configuration as one nested map and offers static typed lookups into it by key
 * path. init stores the parser and asset names and builds the map. The build starts from a
 * packaged base config, merges the cached remote config file, applies condition rules that test
 * device and install facts, and in debug builds merges a debug asset. On each foreground entry,
 * unless a request is still running, it fetches the remote config and falls back to a second URL
 * on failure. A changed body is cached, the map is rebuilt on the main thread, and
 * APP_CONFIG_CHANGED is posted.
 */
package com.obvito.lib.app;

import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.obvito.lib.connection.ESHttpConnection;
import com.obvito.lib.utils.ESFileUtils;
import com.obvito.lib.utils.ESJSONUtils;
import com.obvito.lib.utils.ESMapUtils;
import com.obvito.lib.utils.ESUtils;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class ESConfig {
    /**
     * Turns config text into a nested map, and init may replace the default JSON parser. Callers
     * treat a null result as a parse failure and skip the merge it would have fed.
     */
    public interface Parser {
        Map<String, Object> parse(String text);
    }

    /**
     * Empty or null text gives an empty map, while invalid JSON is passed to ESUtils.debugAssert
     * and yields null, so callers can tell "nothing" from "broken".
     */
    private static Parser parser = text -> {
        if (TextUtils.isEmpty(text)) {
            return new HashMap<>();
        }
        try {
            JSONObject json = new JSONObject(text);
            return ESJSONUtils.jsonToMap(json);
        } catch (JSONException e) {
            ESUtils.debugAssert("config parse failed: " + e.toString());
        }
        return null;
    };
    private static String localConfigAsset;
    private static String debugConfigAsset;
    /**
     * -1 means the experiment segment has not been chosen yet; getSegment and setSegment fill it
     * in.
     */
    private static int segment = -1;
    /**
     * The single instance whose config map every static accessor reads.
     */
    static final ESConfig instance = new ESConfig();
    private Map<String, Object> config = new HashMap<>();
    /**
     * Text of the cached remote config file as of the last loadConfigFile, or "" when there is
     * none. Each download is compared against it to decide whether anything changed.
     */
    private String lastRemoteBody = "";
    /**
     * The most recent remote request. The foreground observer checks it so requests do not
     * overlap, and onRemoteConfigFetched reads its response.
     */
    private ESHttpConnection connection;

    // region 属性方便访问
    public static boolean exists(String... keys) {
        // keys is a path through nested maps, e.g. ("common", "remoteConfig", "url") reads url
        // inside remoteConfig inside common. The typed getters below pass def through to
        // ESMapUtils as the fallback.
        return ESMapUtils.exists(instance.config, keys);
    }

    public static boolean getBoolean(boolean def, String... keys) {
        return ESMapUtils.getBoolean(instance.config, def, keys);
    }

    public static int getInteger(int def, String... keys) {
        return ESMapUtils.getInteger(instance.config, def, keys);
    }

    public static long getLong(long def, String... keys) {
        return ESMapUtils.getLong(instance.config, def, keys);
    }

    public static float getFloat(float def, String... keys) {
        return ESMapUtils.getFloat(instance.config, def, keys);
    }

    public static double getDouble(float def, String... keys) {
        return ESMapUtils.getDouble(instance.config, def, keys);
    }

    public static String getString(String... keys) {
        return ESMapUtils.getString(instance.config, keys);
    }

    @SuppressWarnings("unchecked")
    public static <E> List<E> getList(String... keys) {
        return ESMapUtils.getList(instance.config, keys);
    }

    @SuppressWarnings("unchecked")
    public static <E> Map<String, E> getMap(String... keys) {
        return ESMapUtils.getMap(instance.config, keys);
    }

    /**
     * ESEventAnalyses reads this to tag events for the current experiment.
     */
    public static String getTestName() {
        return getString("test_name");
    }
    // endregion

    private ESConfig() {
    }

    /**
     * A null parser keeps the default JSON parser. The asset names must be stored before setup
     * runs, because setup loads the config straight away.
     */
    static void init(Parser conditionParse, String localConfig, String debugConfig) {
        if (conditionParse != null) {
            parser = conditionParse;
        }
        localConfigAsset = localConfig;
        debugConfigAsset = debugConfig;
        instance.setup();
    }

    /**
     * 获取测试分组
     */
    public static int getSegment() {
        // The first call reads the stored value. On a device with none, it picks
        // Math.random()*1000 truncated (0.4567 gives 456, so always 0 to 999) and commits it
        // synchronously, keeping the device in the same bucket on later launches.
        if (segment < 0) {
            SharedPreferences pref = ESApplicationHelper.getInstance().getDefaultPreferences();
            segment = pref.getInt("ConfigSegment", -1);
            if (segment < 0) {
                segment = (int) (Math.random() * 1000);
                pref.edit().putInt("ConfigSegment", segment).commit();
            }
        }
        return segment;
    }

    /**
     * 设置分组，仅调试包生效，且只能设置一次
     */
    public static void setSegment(int seg) {
        // Ignored unless this is a debug build, no segment has been read or set yet in this
        // process, and seg is in 0..999. The value is not written to preferences, so it lasts only
        // for this process.
        if (ESUtils.isDebug() && segment < 0 && seg >= 0 && seg < 1000) {
            segment = seg;
        }
    }

    private void setup() {
        String configFile = getLocalConfigPath();
        // An upgrade launch drops the cached remote file and the stored URL and Last-Modified. The
        // new version then starts from its packaged config, and its next download is an
        // unconditional full fetch.
        if (ESVersionManager.sharedInstance.isUpgradeLaunch()) {    // 清除远程config版本记录
            new File(configFile).delete();
            ESApplicationHelper.getInstance().getDefaultPreferences().edit().remove("RemoteConfig_LastUrl").remove("RemoteConfig_LastModified").apply();
        }
        // Loaded synchronously before the observer is registered, so the getters work as soon as
        // init returns.
        loadConfigFile();
        ESApplicationHelper.defaultNotificationCenter.addObserver(this, ESNotification.APP_ENTER_FOREGROUND, new Observer() {
            @Override
            public void update(Observable observable, Object arg) {
                if (connection != null && connection.isRunning()) {    // 上一次请求还没有回来
                    return;
                }
                String url = getString("common", "remoteConfig", "url");
                // The origin URL is tried only when the primary request reports failure, and a
                // failure there has no further fallback. An empty primary URL makes no request and
                // so never reaches the fallback.
                downloadRemoteConfig(url, this::fetchOriginConfig);
            }

            private void fetchOriginConfig() {
                String url = getString("common", "remoteConfig", "origin_url");
                downloadRemoteConfig(url, null);
            }
        });
    }

    /**
     * Rebuilds the whole map in a fixed order: base config, cached remote, conditions, removal of
     * rule keys, debug overlay. setup calls it at startup, and a changed remote download calls it
     * again on the main thread.
     */
    public void loadConfigFile() {
        boolean isDebug = ESUtils.isDebug();
        String configStr = null;
        // Debug builds that name a local asset read it as plain text. Every other build decodes
        // the packaged config asset.
        if (isDebug && !TextUtils.isEmpty(localConfigAsset)) {
            configStr = ESFileUtils.readStringFromAsset(localConfigAsset);
        } else {
            configStr = ESFileUtils.decodeAesZipAsset("config", 2020, "0000000000000000");
        }
        if (!TextUtils.isEmpty(configStr)) {
            config = parser.parse(configStr);
        }
        // A parser failure gives null, which is replaced by an empty map so the merges and removes
        // below never hit null.
        if (config == null) {
            config = new HashMap<>();
        }
        String configFile = getLocalConfigPath();
        // Remote values are merged into the base config. When the base is empty, the remote map is
        // used as it is.
        if (new File(configFile).exists()) {
            lastRemoteBody = ESFileUtils.readStringFromFile(configFile);
            Map<String, Object> newMap = parser.parse(lastRemoteBody);
            if (newMap != null) {
                if (config.isEmpty()) {
                    config = newMap;
                } else {
                    ESMapUtils.merge(config, newMap, true);
                }
            }
        } else {
            lastRemoteBody = "";
        }

        // Conditions run after the remote merge, so the remote file can supply rules and
        // fragments. Any exception is caught and sent as a Config/ConditionError event with the
        // version name, and the map is kept as far as it was built.
        ESUtils.tryRun(() -> this.applyConditions(), error -> {
            ESEventAnalyses.event("Config", "ConditionError", ESVersionManager.getAppVersionName());
        });
        // Rule definitions are removed after they are applied so the getters never return them.
        config.remove("conditions");
        config.remove("fragments");

        // The debug asset is merged last, after the conditions have run and their keys have been
        // removed, so no condition rule can change its values.
        if (isDebug) {
            String debugString = ESFileUtils.readStringFromAsset(debugConfigAsset);
            Map<String, Object> debugMap = parser.parse(debugString);
            if (debugMap != null) {
                if (config.isEmpty()) {
                    config = debugMap;
                } else {
                    ESMapUtils.merge(config, debugMap, true);
                }
            }
        }
    }

    private void applyConditions() {
        Map<String, Object> conditions = getMap("conditions");
        applyConditionMap(conditions);
    }

    /**
     * Each entry of conditionMap is either a list of cases, shorthand for weight 0, or a map
     * holding "weight" and "cases". Any other value type is reported and skipped. The entry key is
     * written into the condition map itself so it can be named later.
     */
    @SuppressWarnings("unchecked")
    private void applyConditionMap(Map<String, Object> conditionMap) {
        List<Map<String, Object>> conditions = new ArrayList<>();
        for (Map.Entry<String, ?> e : conditionMap.entrySet()) {
            Map<String, Object> condition = null;
            if (e.getValue() instanceof List) {
                condition = new HashMap<>();
                condition.put("weight", 0);
                condition.put("cases", e.getValue());
            } else if (e.getValue() instanceof Map) {
                condition = (Map<String, Object>) e.getValue();
            } else {
                ESEventAnalyses.reportError("Config Condition Value Type Error: key=" + e.getKey());
                continue;
            }
            condition.put("key", e.getKey());
            conditions.add(condition);
        }

        // Conditions are applied in ascending weight, with a missing weight read as 0; weights 5,
        // 0 and -1 run as -1, 0, 5. The sort is stable, so equal weights keep entry-set order.
        Collections.sort(conditions, (o1, o2) -> {
            int w1 = ESMapUtils.getInteger(o1, 0, "weight");
            int w2 = ESMapUtils.getInteger(o2, 0, "weight");
            return Integer.compare(w1, w2);
        });

        for (Map<String, Object> condition : conditions) {
            Object key = condition.get("key");
            String mark = "ConditionKey: " + key;
            List<Map<String, Object>> cases = (List<Map<String, Object>>) condition.get("cases");
            // Cases are tried in order, and only the first case whose criteria all pass is applied
            // (see the break).
            for (int i = 0; i < cases.size(); i++) {
                Map<String, Object> item = cases.get(i);
                // A criterion the case does not mention passes. Because of &&, the first failing
                // criterion skips every later check for this case.
                boolean met = true;
                met = met && checkContains(item, "channels", ESApplicationHelper.getInstance().getChannelName());// 渠道匹配
                met = met && checkContains(item, "manufacturers", Build.BRAND.toLowerCase());// 手机厂商
                met = met && checkContains(item, "languages", Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry());// 语言-国家
                met = met && checkRange(item, "segment", getSegment());// 区间分组
                // Dates are compared as yyyymmdd numbers, so a "date" range is written the same
                // way.
                met = met && checkRange(item, "date", calendarToDateNumber(Calendar.getInstance()));// 当前日期
                met = met && checkRange(item, "install_date", millisToDateNumber(ESVersionManager.sharedInstance.getAppInstallTime()));// 安装日期
                met = met && checkRange(item, "upgrade_date", millisToDateNumber(ESVersionManager.sharedInstance.getAppUpgradeTime()));// 升级日期
                met = met && checkRange(item, "os_version", Build.VERSION.SDK_INT);// 手机安卓版本
                met = met && checkRange(item, "install_version", ESVersionManager.sharedInstance.getFirstAppVersionCode());// 安装版本号
                met = met && checkRange(item, "current_version", ESVersionManager.getAppVersionCode());// 当前版本号
                met = met && checkBoolean(item, "is_upgrade_version", ESVersionManager.sharedInstance.isUpgradeUser());// 是否升级版
                met = met && checkRange(item, "app_starts_times", ESApplicationHelper.getInstance().getStartTimes());// 启动次数
                // Whole days, by truncating division: 36 hours is 129,600,000 ms, which gives 1.
                met = met && checkRange(item, "days_since_install", (System.currentTimeMillis() - ESVersionManager.sharedInstance.getAppInstallTime()) / 1000 / 3600 / 24);// 安装天数
                met = met && checkRange(item, "days_since_upgrade", (System.currentTimeMillis() - ESVersionManager.sharedInstance.getAppUpgradeTime()) / 1000 / 3600 / 24);// 升级天数
                if (met) {
                    String map = "Condition True -> " + key + "[" + i + "]";
                    // A matching case merges the fragments named in "using", then its own
                    // "config", then evaluates its nested "conditions" against the updated map.
                    // The top-level "fragments" are still present here because loadConfigFile
                    // removes them only afterwards.
                    List<String> using = ESMapUtils.getList(item, "using");
                    for (String fragmentKey : using) {
                        Map<String, Object> fragment = getMap("fragments", fragmentKey);
                        ESMapUtils.merge(config, fragment, true);
                    }
                    Map<String, Object> itemConfig = ESMapUtils.getMap(item, "config");
                    ESMapUtils.merge(config, itemConfig, true);

                    Map<String, Object> subConditions = ESMapUtils.getMap(item, "conditions");
                    applyConditionMap(subConditions);
                    break;
                } else {
                    String map = "Condition False -> " + key + "[" + i + "]";
                }
            }
        }
    }

    /**
     * Reads the time in the default time zone.
     */
    private long millisToDateNumber(long time) {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(time);
        return calendarToDateNumber(calendar);
    }

    private long calendarToDateNumber(Calendar calendar) {
        // year*10000 + (month+1)*100 + day. Calendar.MONTH counts from 0, so 1 is added; the
        // result sorts in the same order as the dates, which lets checkRange compare them.
        return ((calendar.get(Calendar.YEAR) * 100) + (calendar.get(Calendar.MONTH) + 1)) * 100 + calendar.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * An absent key matches. A present key must equal actual, reading as false if it is not a boolean.
     */
    private boolean checkBoolean(Map<String, Object> item, String key, boolean actual) {
        if (!ESMapUtils.exists(item, key)) {
            return true;
        }

        boolean expected = ESMapUtils.getBoolean(item, false, key);
        boolean met = expected == actual;
        String mark = "\t" + key + "=" + actual + " --> " + met;
        return met;
    }

    /**
     * An absent key matches. Otherwise actual must exactly equal a list entry, for example language
     * "zh-CN". Brands are lowercased, so manufacturer entries must be lowercase.
     */
    private boolean checkContains(Map<String, Object> item, String key, String actual) {
        if (!ESMapUtils.exists(item, key)) {
            return true;
        }

        List<String> expected = ESMapUtils.getList(item, key);
        boolean met = expected.contains(actual);
        String mark = "\t" + key + "=" + actual + " --> " + met;
        return met;
    }

    /**
     * A missing key passes, but a present key whose range cannot be parsed fails. Both bounds are
     * inclusive.
     */
    private boolean checkRange(Map<String, Object> item, String key, long actual) {
        if (!ESMapUtils.exists(item, key)) {
            return true;
        }

        String string = ESMapUtils.getString(item, key);
        long[] expected = parseRange(string);
        boolean met = expected != null && actual >= expected[0] && actual <= expected[1];
        String mark = "\t" + key + "=" + actual + (expected != null ? " (" + expected[0] + ", " + expected[1] + ")" : "") + "  --> " + met;
        return met;
    }

    /**
     * @return [x,y]
     */
    private long[] parseRange(String text) {
        // Accepted forms: "a-b" gives [a,b], "a" gives [a,a], "-b" gives [0,b], and "a-" gives [a,
        // Long.MAX_VALUE]; e.g. "18-30" gives [18,30]. Empty text, non-numbers, values outside int
        // range, "-" alone and "1-2-3" all give null. A leading '-' always means the open-lower
        // form, so a range cannot have a negative bound.
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        try {
            if (text.startsWith("-")) {
                String suffix = text.substring(1);
                int y = Integer.parseInt(suffix);
                return new long[]{0, y};
            } else if (text.endsWith("-")) {
                String prefix = text.substring(0, text.length() - 1);
                int x = Integer.parseInt(prefix);
                return new long[]{x, Long.MAX_VALUE};
            } else {
                String[] array = text.split("-");
                if (array.length > 0) {
                    long x = Integer.parseInt(array[0]);
                    if (array.length == 1) {
                        return new long[]{x, x};
                    } else if (array.length == 2) {
                        long y = Integer.parseInt(array[1]);
                        return new long[]{x, y};
                    }
                }
            }
        } catch (Exception e) {

        }
        return null;
    }

    /**
     * 本地配置路径
     */
    private String getLocalConfigPath() {
        // Setup deletes this file, loadConfigFile reads it and onRemoteConfigFetched overwrites
        // it.
        return ESApplicationHelper.getContext().getFilesDir() + File.separator + "config";
    }

    /**
     * 去掉'-'之后的部分，且只保留前三段版本号 例如：5.6.5.200608 --> 5.6.5
     */
    private String trimVersionName(String versionName) {
        // Cuts at the first '-' and then at the third '.', e.g. "2.1-rc" gives "2.1". Names with
        // fewer than three dots are otherwise left as they are.
        int pos = versionName.indexOf('-');
        if (pos > 0) {
            versionName = versionName.substring(0, pos);
        }
        pos = versionName.indexOf('.');
        if (pos > 0) {
            pos = versionName.indexOf('.', pos + 1);
            if (pos > 0) {
                pos = versionName.indexOf('.', pos + 1);
                if (pos > 0) {
                    versionName = versionName.substring(0, pos);
                }
            }
        }
        return versionName;
    }

    /**
     * 下载远程配置
     *
     * @param urlString 链接，可包括{vn}{vc}
     * @param callback  请求失败回调
     */
    private void downloadRemoteConfig(String urlString, Runnable callback) {
        // Returns without requesting and without running callback.
        if (TextUtils.isEmpty(urlString)) {
            return;
        }
        if (urlString.contains("{vn}") || urlString.contains("{vc}")) {
            PackageManager pm = ESApplicationHelper.getContext().getPackageManager();
            PackageInfo pkgInfo;
            try {
                pkgInfo = pm.getPackageInfo(ESApplicationHelper.getContext().getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return;
            }
            String vn = trimVersionName(pkgInfo.versionName);
            urlString = urlString.replace("{vn}", vn).replace("{vc}", String.valueOf(pkgInfo.versionCode));
        }

        String mark = "will download RemoteConfig : " + urlString;
        SharedPreferences pref = ESApplicationHelper.getInstance().getDefaultPreferences();
        String lastUrl = pref.getString("RemoteConfig_LastUrl", "");
        String lastModified = pref.getString("RemoteConfig_LastModified", "");

        connection = new ESHttpConnection(urlString);
        // The conditional header is sent only for the same resolved URL as the last stored fetch,
        // so a URL that changes with the version always gets a full download.
        if (TextUtils.equals(lastUrl, urlString) && !TextUtils.isEmpty(lastModified)) {
            connection.addRequestHeader("If-Modified-Since", lastModified);
        }
        ESEventAnalyses.event("Config", "Connection", "Request");

        // Result handling, parsing and file writing run on the worker thread. The caller-thread
        // listener only starts the fallback when the request reports failure.
        connection.setFinishedListenerOnWorkerThread(success -> {
            onRemoteConfigFetched(pref, success);
        });
        connection.setFinishedListenerOnCallerThread(result -> {
            if (!result && callback != null) {
                callback.run();
            }
        });
        connection.startAsync();
    }

    /**
     * Runs on the connection's worker thread. Failure, HTTP 304 and a null body each only log an
     * event, and only a body that differs and parses is acted on.
     */
    private void onRemoteConfigFetched(SharedPreferences pref, boolean success) {
        if (!success) {
            ESEventAnalyses.event("Config", "Connection", "Fail");
            String mark = "load RemoteConfig from server failed: " + connection.getException();
        } else if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_MODIFIED) {
            ESEventAnalyses.event("Config", "Connection", "NotModified");
        } else if (connection.getBody() == null) {
            ESEventAnalyses.event("Config", "Connection", "BodyEmpty");
        } else {
            // URL and Last-Modified are stored for any received body, changed or not, so the next
            // request to the same URL can be conditional.
            pref.edit().putString("RemoteConfig_LastUrl", connection.getUrlString()).putString("RemoteConfig_LastModified", connection.getResponseHeaderValue("Last-Modified")).apply();
            String body = new String(connection.getBody());
            // Carriage returns and line feeds are stripped from both sides, so a body that differs
            // only in line endings does not count as a change.
            String lastBody = lastRemoteBody.replace("\n", "").replace("\r", "");
            boolean changed = !TextUtils.equals(lastBody, body.replace("\n", "").replace("\r", ""));
            if (changed) {
                // The body is parsed before it is saved, so text that does not parse never
                // replaces the cache. The map itself is discarded, because loadConfigFile parses
                // the saved file again.
                Map<String, Object> config = parser.parse(body);
                if (config != null) {
                    ESEventAnalyses.event("Config", "Connection", "Changed");
                    ESFileUtils.saveStringToFile(body, getLocalConfigPath());
                    // The map is rebuilt on the main thread and only then is APP_CONFIG_CHANGED
                    // posted, so observers read the new values.
                    new Handler(Looper.getMainLooper()).post(() -> {
                        loadConfigFile();
                        ESApplicationHelper.defaultNotificationCenter.notifyOnMainThread(ESNotification.APP_CONFIG_CHANGED, null);
                    });
                } else {
                    ESEventAnalyses.event("Config", "Connection", "ParseError");
                    ESEventAnalyses.event("Config", "RemoteParseError", ESVersionManager.getAppVersionName());
                }
            } else {
                ESEventAnalyses.event("Config", "Connection", "Unchange");
            }
        }
    }
}
