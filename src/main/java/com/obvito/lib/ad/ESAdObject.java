/*
 * Base class of every concrete ad. The constructor derives the vendor and format from the subclass
 * name. Static helpers pick a vendor by weighted random choice and create the matching subclass by
 * reflection. The protected adX callbacks let vendor code report events from any thread: each one
 * posts to the activity's UI thread, then notifies the single ESAdListener and every ESAdManager
 * event listener. When a timeout is set, each request starts a SimpleTimer whose TimeoutTask
 * reports failure unless a receive or a failure cancels it first. adFree and the config enable
 * flags decide whether ads are allowed.
 */
package com.obvito.lib.ad;

import android.app.Activity;
import android.text.TextUtils;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.obvito.lib.ad.internal.AdConfig;
import com.obvito.lib.ad.internal.MapUtils;
import com.obvito.lib.ad.internal.SimpleTimer;
import com.obvito.lib.ad.internal.Utils;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

public abstract class ESAdObject {
    /**
     * Process-wide switch shared by all ad objects. isAdEnable honours it, but the config-only
     * isAdConfigEnable does not.
     */
    private static boolean adFree;
    /**
     * Matched as suffixes of the class name; none of these names ends with another, so at most one
     * can match.
     */
    private final String[] formatNames = {"Splash", "Banner", "Express", "Native"};
    protected final Activity activity;
    protected final String formatName;
    protected final String vendorName;
    protected final String placementName;
    protected ViewGroup adView;
    ESAdListener adListener;
    /**
     * Set true on receive and false on failure or timeout; package access lets TimeoutTask reset
     * it.
     */
    boolean received;
    private long requestTime;
    private SimpleTimer timer;
    /**
     * 0 means no timeout timer is started; setTimeoutSeconds only ever stores values from 3 to 10.
     */
    private int timeoutSeconds = 0;

    protected ESAdObject(Activity activity, String placementName) {
        this.activity = activity;
        this.placementName = placementName;
        String simpleName = this.getClass().getSimpleName();
        // Example: class ESAbcBannerAd strips to "AbcBanner", which matches "Banner", giving
        // formatName "banner" and vendorName "abc". ESAbcAd strips to "Abc", matches no format and
        // falls through to the exception.
        if (simpleName.startsWith("ES") && simpleName.endsWith("Ad")) {
            simpleName = simpleName.substring(2, simpleName.length() - 2);
            for (String formatName : formatNames) {
                if (simpleName.endsWith(formatName)) {
                    this.formatName = formatName.toLowerCase();
                    vendorName = simpleName.substring(0, simpleName.length() - formatName.length()).toLowerCase();
                    return;
                }
            }
        }
        // Any name not shaped as ES<Vendor><Format>Ad ends here, so a misnamed subclass cannot be
        // constructed.
        throw new RuntimeException("Illegal Ad Class Name.");
    }

    static Map<String, Integer> getVendorWeights(@NonNull String placementName) {
        Map<String, Object> placementMap = AdConfig.getMap("placement", placementName);

        // 优先取当前网络对应的比例
        Map<String, Object> weightMap = MapUtils.getMap(placementMap, "weight_wifi");
        // Fallback order: weight_wifi if it is non-empty and Wi-Fi is connected; else
        // weight_mobile if it is non-empty and mobile data is connected; else the plain weight
        // map. Example: on mobile data with only weight_wifi and weight configured, the Wi-Fi map
        // is passed over, the mobile map is empty, and weight is used.
        if (null == weightMap || weightMap.isEmpty() || !Utils.isWifiConnected()) {
            weightMap = MapUtils.getMap(placementMap, "weight_mobile");
            if (null == weightMap || weightMap.isEmpty() || !Utils.isMobileConnected()) {
                weightMap = MapUtils.getMap(placementMap, "weight");
            }
        }
        Map<String, Integer> adWeights = new HashMap<>();
        // Once both network-specific maps are passed over, the plain weight map is iterated
        // without a null check, so placements must define it.
        for (Map.Entry<String, Object> entry : weightMap.entrySet()) {
            String vendorName = entry.getKey();
            boolean isVendorEnable = ESAdManager.getInstance().isVendorEnable(vendorName);
            if (isVendorEnable) {
                try {
                    // A value that is not an Integer, such as a Double or a String, throws
                    // ClassCastException and is skipped. Zero or negative weights are dropped, so
                    // only positive weights of enabled vendors reach pickVendor.
                    int weight = (Integer) entry.getValue();
                    if (weight > 0) {
                        adWeights.put(vendorName, weight);
                    }
                } catch (Exception e) {
                    // 忽略非整数的权重
                }
            }
        }
        return adWeights;
    }

    @Nullable
    static <T extends ESAdObject> T createAd(Activity activity, @NonNull String formatName, String placementName, String vendorName) {
        // Covers both null and the empty string, the two ways pickVendor reports that no vendor
        // was chosen.
        if (TextUtils.isEmpty(vendorName)) {
            return null;
        }

        // For example, vendor "abc" and format "banner" map to
        // com.obvito.lib.ad.abc.ESAbcBannerAd.
        String adClassName = "com.obvito.lib.ad." + vendorName + ".ES" + capitalize(vendorName) + capitalize(formatName) + "Ad";
        Class<?> adClass;
        try {
            adClass = Class.forName(adClassName);
        } catch (ClassNotFoundException e) {
            // A vendor with no class for this format yields null quietly; a constructor failure
            // below also yields null, but raises a debug assertion first.
            return null;
        }

        T ad = null;
        try {
            Constructor<?> constructor = adClass.getConstructor(Activity.class, String.class);
            //noinspection unchecked
            ad = (T) constructor.newInstance(activity, placementName);
        } catch (Exception e) {
            // getCause unwraps the InvocationTargetException from newInstance to show what the
            // constructor itself threw.
            Utils.debugAssert("class '" + adClassName + "' <init> exception: " + e.getCause());
        }
        return ad;
    }

    static String pickVendor(Map<String, Integer> adWeights) {
        // An empty map returns null, while a non-positive total returns the empty string; createAd
        // treats both as no vendor.
        if (adWeights.isEmpty()) {
            return null;
        }

        int totalWeight = 0;
        for (Map.Entry<String, Integer> entry : adWeights.entrySet()) {
            totalWeight += entry.getValue();
        }
        // Entries summing to zero or less, or an int overflow of the sum, end here;
        // getVendorWeights itself only supplies positive weights.
        if (totalWeight <= 0) {
            return "";
        }
        // Example: weights {a=3, b=1} give a total of 4 and a pickValue from 0 to 3. Values 0-2
        // fall below a's cumulative 3 and pick a; 3 falls below 4 and picks b. Which vendor comes
        // first follows map iteration order, but each still gets its share.
        int pickValue = (int) (Math.random() * totalWeight);
        int cumulativeWeight = 0;
        for (Map.Entry<String, Integer> entry : adWeights.entrySet()) {
            cumulativeWeight += entry.getValue();
            if (pickValue < cumulativeWeight) {
                return entry.getKey();
            }
        }
        // Not reached with positive weights, because pickValue is always below the final
        // cumulative sum.
        return "";
    }

    private static String capitalize(@NonNull String s) {
        // Throws on an empty string, so vendor and format names must be non-empty.
        return s.substring(0, 1).toUpperCase() + s.substring(1);
    }

    public static boolean isAdConfigEnable() {
        // The global "enable" flag defaults to true when absent.
        return AdConfig.getBoolean(true, "enable");
    }

    public static boolean isAdEnable() {
        return !adFree && AdConfig.getBoolean(true, "enable");
    }

    public static boolean isAdEnable(String placementName) {
        // Requires adFree off, the global flag and the placement's own enable flag, each flag
        // defaulting to true.
        return isAdEnable() && AdConfig.getBoolean(true, "placement", placementName, "enable");
    }

    public static boolean isAdFree() {
        return adFree;
    }

    public static void setAdFree(boolean value) {
        adFree = value;
    }

    /** 广告被点击 */
    protected void adClicked(final String subPlacement) {
        // Each adX method posts to the UI thread, so the notify methods and the app's listener run
        // there whatever thread the vendor SDK reports on.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyClicked(subPlacement);
            }
        });
    }

    /** 广告关闭 */
    protected void adClosed(final String subPlacement) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyClosed(subPlacement);
            }
        });
    }

    protected void adFailed(String subPlacement) {
        adFailed(subPlacement, null);
    }

    /** 广告数据请求失败 */
    protected void adFailed(final String subPlacement, final String errorMsg) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyFailed(subPlacement, errorMsg);
            }
        });
    }

    /** 广告数据加载成功 */
    protected void adReceived(final String subPlacement, final int count) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyReceived(subPlacement, count);
            }
        });
    }

    protected void adRequested(final String subPlacement) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyRequested(subPlacement);
            }
        });
    }

    protected void adShown(final String subPlacement) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyShown(subPlacement);
            }
        });
    }

    public abstract void load();

    public void destroy() {
        // Clearing the listener stops callbacks already posted to the UI thread from reaching the
        // app; ESAdManager listeners still receive them.
        this.adListener = null;
        if (null != timer) {
            timer.destroy();
        }
    }

    private void notifyClicked(final String subPlacement) {
        if (null != adListener) {
            adListener.adClicked();
        }
        ESAdManager.getInstance().dispatchEvent(new ESAdManager.AdEventDispatcher() {
            @Override
            public void dispatch(ESAdManager.AdEventListener listener) {
                listener.onClick(new ESAdManager.AdEventParam(vendorName, formatName, placementName, subPlacement));
            }
        });
    }

    private void notifyClosed(final String subPlacement) {
        if (null != adListener) {
            adListener.adClosed();
        }
        ESAdManager.getInstance().dispatchEvent(new ESAdManager.AdEventDispatcher() {
            @Override
            public void dispatch(ESAdManager.AdEventListener listener) {
                listener.onClose(new ESAdManager.AdEventParam(vendorName, formatName, placementName, subPlacement));
            }
        });
    }

    private void notifyFailed(final String subPlacement, final String errorMsg) {
        // The timeout timer is cancelled, so a late TimeoutTask does not report a second failure.
        if (null != timer) {
            timer.destroy();
            timer = null;
        }
        this.received = false;
        if (null != adListener) {
            adListener.adFailed();
        }
        ESAdManager.getInstance().dispatchEvent(new ESAdManager.AdEventDispatcher() {
            @Override
            public void dispatch(ESAdManager.AdEventListener listener) {
                listener.onFail(new ESAdManager.AdEventParam(vendorName, formatName, placementName, subPlacement, errorMsg));
            }
        });
    }

    private void notifyReceived(final String subPlacement, final int count) {
        if (null != timer) {
            timer.destroy();
            timer = null;
        }
        this.received = true;
        if (null != adListener) {
            adListener.adReceived();
        }
        // Measured from the last notifyRequested; if no request was reported, requestTime is 0 and
        // this equals the current epoch milliseconds.
        final long responseTime = System.currentTimeMillis() - requestTime;
        ESAdManager.getInstance().dispatchEvent(new ESAdManager.AdEventDispatcher() {
            @Override
            public void dispatch(ESAdManager.AdEventListener listener) {
                listener.onReceive(new ESAdManager.AdEventParam(vendorName, formatName, placementName, subPlacement), count, responseTime);
            }
        });
    }

    private void notifyRequested(final String subPlacement) {
        // Recorded for the responseTime computed in notifyReceived.
        this.requestTime = System.currentTimeMillis();
        ESAdManager.getInstance().dispatchEvent(new ESAdManager.AdEventDispatcher() {
            @Override
            public void dispatch(ESAdManager.AdEventListener listener) {
                listener.onRequest(new ESAdManager.AdEventParam(vendorName, formatName, placementName, subPlacement));
            }
        });
        if (timeoutSeconds > 0) {
            // Any earlier timer is cancelled, so only the latest request can time out.
            if (null != timer) {
                timer.destroy();
                timer = null;
            }
            // Example: after setTimeoutSeconds(5), the task is posted 5000 ms after the request.
            timer = SimpleTimer.post(new TimeoutTask(this, subPlacement), timeoutSeconds * 1000);
        }
    }

    private void notifyShown(final String subPlacement) {
        if (null != adListener) {
            adListener.adShown();
        }
        ESAdManager.getInstance().dispatchEvent(new ESAdManager.AdEventDispatcher() {
            @Override
            public void dispatch(ESAdManager.AdEventListener listener) {
                listener.onExpose(new ESAdManager.AdEventParam(vendorName, formatName, placementName, subPlacement));
            }
        });
    }

    public ViewGroup getAdView() {
        return adView;
    }

    protected String getMetaData(@NonNull String key) {
        // Reads placement.<placementName>.vendor.<vendorName>.<key> from the ad config.
        return AdConfig.getString("placement", placementName, "vendor", vendorName, key);
    }

    protected String getPlaceId() {
        return AdConfig.getString("placement", placementName, "vendor", vendorName, "placeID");
    }

    public String getPlacementName() {
        return placementName;
    }

    /** 从广告配置中取 */
    protected String getVendorAppId() {
        return AdConfig.getString("vendor", vendorName, "appID");
    }

    public String getVendorName() {
        return vendorName;
    }

    public boolean isReceived() {
        return received;
    }

    public void setAdListener(ESAdListener adListener) {
        this.adListener = adListener;
    }

    /** 限制在3到10秒之间 */
    public void setTimeoutSeconds(int seconds) {
        // Example: 1 becomes 3, 15 becomes 10, 7 stays 7. Once set, a timeout can never return to
        // 0, so every later request starts a timer.
        if (seconds < 3) {
            seconds = 3;
        } else if (seconds > 10) {
            seconds = 10;
        }
        this.timeoutSeconds = seconds;
    }
}
