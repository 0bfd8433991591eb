/*
 * Exposes the app's feature switches and ad and upgrade settings as static getters, each reading
 * one key from ESConfig with a fixed first argument. A few getters post-process the raw value: one
 * clamps it, one substitutes a default string, and one combines two checks.
 */
package com.obvito.pics.app;

import android.text.TextUtils;

import com.obvito.lib.app.ESConfig;

/**
 * 读取应用相关的配置项
 */
public class AppConfig
{
    /**
     * 是否开启相关推荐幻灯片？
     */
    public static boolean isRelatedSlideOpen()
    {
        return ESConfig.getBoolean(true, "app.related_recommend_slide.open");
    }

    /**
     * 相关推荐幻灯片是否为图集？
     */
    public static boolean isRelatedSlidePicset()
    {
        return ESConfig.getBoolean(true, "app.related_recommend_slide.picset");
    }

    /**
     * 分类是否加入推荐标签页？
     */
    public static boolean isAddToRecommendTab()
    {
        return ESConfig.getBoolean(true, "category.add_to_recommend_tab");
    }

    /**
     * 是否开启搜索？
     */
    public static boolean isSearchOpen()
    {
        return ESConfig.getBoolean(true, "search.open");
    }

    /**
     * 是否支持显示热词？
     */
    public static boolean isHotwordsOpen()
    {
        return ESConfig.getBoolean(false, "category.open_hotwords");
    }

    /**
     * 是否支持QQ空间？
     */
    public static boolean isQzoneEnabled()
    {
        return ESConfig.getBoolean(true, "opensocial.qzone_enable");
    }

    public static boolean isSplashForceSkipText()
    {
        return ESConfig.getBoolean(true, "ads.splash.forceSkipText");
    }

    public static int getSlideAdSeparate()
    {
        return ESConfig.getInteger(8, "ads.slide_ad_separate");
    }

    public static int getSlideAdCountdown()
    {
        int slideAdCountdown = ESConfig.getInteger(0, "ads.slide_ad_countdown");
        // Values above 5 are capped, so a configured 12 gives 5. Values from 0 to 5, and any
        // negative value, are returned unchanged.
        return slideAdCountdown > 5 ? 5 : slideAdCountdown;// 倒计时最大为 5
    }

    /**
     * @return 是否有升级方式
     */
    public static boolean hasUpgradeUrl()
    {
        // True when an "upgrade.url" key exists, or when the upgrade method is "store" even
        // without a URL.
        return ESConfig.exists("upgrade.url") || isStoreUpgrade();
    }

    public static boolean isEnabled()
    {
        // Returns a constant; no configuration is read.
        return true;
    }

    /**
     * @return 升级方式是否为应用市场？
     */
    public static boolean isStoreUpgrade()
    {
        String upgradeMethod = ESConfig.getString("upgrade", "method");
        // TextUtils.equals handles null, so a missing method yields false rather than an
        // exception.
        return TextUtils.equals(upgradeMethod, "store");
    }

    /**
     * @return 壁纸是否使用系统方式？
     */
    public static boolean isWallpaperUseSystem()
    {
        return ESConfig.getBoolean(true, "app.wallpaper.useSystem");
    }

    /**
     * @return 相关推荐幻灯片使用的图集来源
     */
    public static String getRelatedRecommendSource()
    {
        String source = ESConfig.getString("app.related_recommend_slide.source");
        // A null or empty configured source falls back to "hot".
        return TextUtils.isEmpty(source) ? "hot" : source;
    }

    /**
     * @return 是否开启严格政策模式
     */
    public static boolean isStrictPolicyMode()
    {
        return ESConfig.getBoolean(false, "app.policy.strictMode");
    }
}
