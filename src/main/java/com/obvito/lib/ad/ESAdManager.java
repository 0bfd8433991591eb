/*
 * Process-wide ad singleton. init stores the app and channel, hands the config callback to
 * AdConfig, and loads one initializer class per enabled vendor found in the config by reflection,
 * recording which vendors succeed. Ad objects ask isVendorEnable before choosing a vendor and
 * report events through dispatchEvent, which sends each one to every registered AdEventListener.
 * logEvent forwards to an optional AnalysisHandler. getContext needs init to have run first,
 * because the application field is null before that.
 */
package com.obvito.lib.ad;

import android.app.Application;
import android.content.Context;

import com.obvito.lib.ad.internal.AdConfig;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** 什么也不需要管，只需要初始化一次 */
public class ESAdManager {
    public static final String CHANNEL_HUAWEI = "huawei";
    public static final String CHANNEL_OPPO = "oppo";

    public static final String CHANNEL_VIVO = "vivo";
    public static final String CHANNEL_XIAOMI = "xiaomi";
    public static final String CHANNEL_YINGYONGBAO = "yingyongbao";
    private static final ESAdManager instance = new ESAdManager();
    /**
     * registerAdEvent keeps this list free of duplicates; dispatchEvent iterates over a copy of
     * it.
     */
    private final List<AdEventListener> adEventListeners = new ArrayList<>();
    /**
     * Vendors whose initializer class was found and constructed, and whose init ran without
     * throwing.
     */
    private final List<String> enabledVendors = new ArrayList<>();
    AnalysisHandler analysisHandler;
    private Application application;
    private String channel;

    private ESAdManager() {
    }

    public static Context getContext() {
        // Throws NullPointerException if called before init, because application is still null.
        return getInstance().application.getApplicationContext();
    }

    public static ESAdManager getInstance() {
        return instance;
    }

    void dispatchEvent(AdEventDispatcher dispatcher) {
        // Iterating over a copy lets a listener register or unregister during dispatch without a
        // ConcurrentModificationException.
        ArrayList<AdEventListener> adEventListeners = new ArrayList<>(ESAdManager.getInstance().adEventListeners);
        for (AdEventListener listener : adEventListeners) {
            dispatcher.dispatch(listener);
        }
    }

    /**
     * 分渠道包指定CHANNEL
     *
     * @see #CHANNEL_HUAWEI
     * @see #CHANNEL_OPPO
     * @see #CHANNEL_VIVO
     * @see #CHANNEL_XIAOMI
     * @see #CHANNEL_YINGYONGBAO
     * @return 渠道号，用于分渠道包，默认空
     */
    public String getChannel() {
        return channel;
    }

    /** 在Application.onCreate中调用 */
    public void init(Application application, Options options) {
        // A second call is ignored along with its options, so the channel and the config callback
        // cannot change later.
        if (null != this.application) {
            // 只允许初始化一次
            return;
        }

        this.application = application;
        this.channel = options.channel;
        // The callback is installed before any AdConfig lookup in this method.
        AdConfig.setConfigCallback(options.configCallback);

        Set<String> vendorNames = AdConfig.getMap("vendor").keySet();
        for (String vendorName : vendorNames) {
            // A vendor with no enable key counts as enabled, because the default is true.
            boolean isVendorEnable = AdConfig.getBoolean(true, "vendor." + vendorName + ".enable");
            if (!isVendorEnable) {
                continue;
            }

            // For example, vendor "abc" maps to com.obvito.lib.ad.abc.ESAbcAdInitialization.
            String vendorInitClass = "com.obvito.lib.ad." + vendorName + ".ES" + vendorName.substring(0, 1).toUpperCase() + vendorName.substring(1) + "AdInitialization";
            try {
                Class<?> aClass = Class.forName(vendorInitClass);
                Constructor<?> constructor = aClass.getConstructor(Context.class);
                ESAdInitialization vendorInit = (ESAdInitialization) constructor.newInstance(application.getApplicationContext());
                vendorInit.init();
                this.enabledVendors.add(vendorName);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isVendorEnable(String vendorName) {
        // Both checks must pass: the vendor must have initialized during init, and its config flag
        // is re-read on each call. A later false flag can turn a vendor off, but a vendor that
        // failed at startup never turns on.
        return enabledVendors.contains(vendorName) && AdConfig.getBoolean(true, "vendor." + vendorName + ".enable");
    }

    /** 广告事件记录到统计平台 */
    public void logEvent(String eventName, Map<String, String> attributes) {
        if (null != analysisHandler) {
            analysisHandler.logEvent(eventName, attributes);
        }
    }

    public void registerAdEvent(AdEventListener listener) {
        // Duplicate registrations are ignored, so a listener receives each event once.
        if (!adEventListeners.contains(listener)) {
            adEventListeners.add(listener);
        }
    }

    /** 设置统计事件响应代理 */
    public void setAnalysisHandler(AnalysisHandler analysisHandler) {
        this.analysisHandler = analysisHandler;
    }

    public void unregisterAdEvent(AdEventListener listener) {
        adEventListeners.remove(listener);
    }

    public interface AdEventListener {
        void onClick(AdEventParam param);

        void onClose(AdEventParam param);

        void onExpose(AdEventParam param);

        void onFail(AdEventParam param);

        void onReceive(AdEventParam param, int count, long responseTime);

        void onRequest(AdEventParam param);

        void onTimeout(AdEventParam param);
    }

    /**
     * Snapshot of the vendor, format, placement and sub-placement an event came from. extraInfo
     * carries the error message for failures and is null otherwise.
     */
    public static class AdEventParam {
        public final String format;
        public final String placement;
        public final String extraInfo;
        public final String subPlacement;
        public final String vendor;

        AdEventParam(String vendor, String format, String placement, String subPlacement) {
            this(vendor, format, placement, subPlacement, null);
        }

        AdEventParam(String vendor, String format, String placement, String subPlacement, String extraInfo) {
            this.vendor = vendor;
            this.format = format;
            this.placement = placement;
            this.subPlacement = subPlacement;
            this.extraInfo = extraInfo;
        }
    }

    public interface AnalysisHandler {
        void logEvent(String eventName, Map<String, String> attributes);
    }

    public interface ConfigCallback {
        Map getConfigMap();
    }

    /**
     * Both fields may be left unset; the channel then stays null and AdConfig receives a null
     * callback.
     */
    public static class Options {
        private ConfigCallback configCallback;
        private String channel;

        public void setChannel(String channel) {
            this.channel = channel;
        }

        public void setConfigCallback(ConfigCallback configCallback) {
            this.configCallback = configCallback;
        }
    }

    interface AdEventDispatcher {
        void dispatch(AdEventListener listener);
    }
}
