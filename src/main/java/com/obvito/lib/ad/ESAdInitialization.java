/*
 * Base for per-vendor SDK setup objects that ESAdManager constructs by reflection with a Context
 * and then calls init() on. Subclasses can read their app ID from the vendor's entry in the ad
 * config.
 */
package com.obvito.lib.ad;

import android.content.Context;

import com.obvito.lib.ad.internal.AdConfig;

public abstract class ESAdInitialization {
    protected final Context context;
    private final String vendorId;

    protected ESAdInitialization(Context context, String vendorId) {
        this.context = context;
        this.vendorId = vendorId;
    }

    /** 从广告配置中取 */
    protected String getVendorAppId() {
        // Reads vendor.<vendorId>.appID from the ad config.
        return AdConfig.getString("vendor", vendorId, "appID");
    }

    protected void init() {
    }
}
