/*
 * Banner base that adds a sub-placement field, settable only from within this package and readable
 * by subclasses.
 */
package com.obvito.lib.ad;

import android.app.Activity;

/** 横幅广告 */
public abstract class ESBannerAd extends ESAdObject {
    protected String subPlacement;

    protected ESBannerAd(Activity activity, String placementName) {
        super(activity, placementName);
    }

    void setSubPlacement(String subPlacement) {
        this.subPlacement = subPlacement;
    }
}
