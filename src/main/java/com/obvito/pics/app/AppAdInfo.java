package com.obvito.pics.app;

import com.obvito.lib.app.ESConfig;

/**
 * Ad details the app passes along with its ad requests.
 */
public class AppAdInfo {

    /**
     * Tag for the full-screen slide ads, sent as their sub-placement so the ad events can be told
     * apart by the close style in use: the configured ads.slide_ad_close (-1 when unset, which
     * shows no close control).
     */
    public static int getAdTag() {
        return ESConfig.getInteger(-1, "ads.slide_ad_close");
    }
}
