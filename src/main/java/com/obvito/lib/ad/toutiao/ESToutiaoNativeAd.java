/*
 * Requests a batch of native ads for a placement and turns each result into a ToutiaoNativeAdItem
 * stored in adItems. The configured type picks the load call. "express" and "video" share one
 * express listener, but "express" uses the native express load and "video" uses the draw feed
 * load. Any other type loads plain feed ads. A non-empty result replaces the previous items and
 * reports their count, while an error or an empty list reports failure.
 */
package com.obvito.lib.ad.toutiao;

import android.app.Activity;
import android.text.TextUtils;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.obvito.lib.ad.ESNativeAd;

import java.util.List;

public class ESToutiaoNativeAd extends ESNativeAd {
    private TTAdNative adNative;

    public ESToutiaoNativeAd(Activity activity, String placement) {
        super(activity, placement);
        this.adNative = TTAdSdk.getAdManager().createAdNative(activity);
    }

    @Override
    public void load() {
        // The expected express size comes from getImageWidth and getImageHeigt, and the number of
        // ads requested comes from loadCount.
        AdSlot.Builder builder = new AdSlot.Builder()
                .setCodeId(getPlaceId())
                .setSupportDeepLink(true)
                .setExpressViewAcceptedSize(this.getImageWidth(), this.getImageHeigt())
                .setAdCount(loadCount);

        AdSlot slot = builder.build();
        final String type = getType();
        if (TextUtils.equals(type, "express") || TextUtils.equals(type, "video")) {
            TTAdNative.NativeExpressAdListener listener = new TTAdNative.NativeExpressAdListener() {
                @Override
                public void onError(int code, String message) {
                    adFailed(null);
                }

                @Override
                public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                    if (ads == null || ads.size() == 0) {
                        adFailed(null);
                        return;
                    }
                    // Old items are cleared only once new ads exist, so a failed load leaves the
                    // previous batch in adItems.
                    adItems.clear();
                    for (TTNativeExpressAd ad : ads) {
                        ToutiaoNativeAdItem item = new ToutiaoNativeAdItem(ESToutiaoNativeAd.this, ad);
                        adItems.add(item);
                    }
                    adReceived(null, ads.size());
                }
            };
            if (TextUtils.equals(type, "express")) {
                adNative.loadNativeExpressAd(slot, listener);
            } else {
                adNative.loadExpressDrawFeedAd(slot, listener);
            }
        } else {
            // Any other type, including null, takes the feed path, since TextUtils.equals returns
            // false for null.
            adNative.loadFeedAd(slot, new TTAdNative.FeedAdListener() {
                @Override
                public void onError(int code, String message) {
                    adFailed(null);
                }

                @Override
                public void onFeedAdLoad(List<TTFeedAd> ads) {
                    if (ads == null || ads.size() == 0) {
                        adFailed(null);
                        return;
                    }
                    adItems.clear();
                    for (TTFeedAd ad : ads) {
                        ToutiaoNativeAdItem item = new ToutiaoNativeAdItem(ESToutiaoNativeAd.this, ad);
                        adItems.add(item);
                    }
                    adReceived(null, ads.size());
                }
            });
        }
        // Every event in this class is reported with a null sub placement.
        adRequested(null);
    }
}
