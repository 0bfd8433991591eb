/*
 * Loads a splash ad, places its view in adContainerView and reports the requested, received,
 * shown, clicked and failed events with a null sub placement. Skipping and the timer running out
 * both end in closeAd. A load error or the SDK timeout reports failure.
 */
package com.obvito.lib.ad.toutiao;

import android.app.Activity;
import android.view.View;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTSplashAd;
import com.obvito.lib.ad.ESSplashAd;

public class ESToutiaoSplashAd extends ESSplashAd {
    private final TTAdNative adNative;

    public ESToutiaoSplashAd(Activity activity, String placeId) {
        super(activity, placeId);
        this.adNative = TTAdSdk.getAdManager().createAdNative(activity);
    }

    @Override
    public void load() {
        AdSlot.Builder builder = new AdSlot.Builder()
                .setCodeId(this.getPlaceId())
                .setSupportDeepLink(true)
                .setImageAcceptedSize(1200, 1600);
        AdSlot slot = builder.build();

        // The 3500 passed after the listener is the load timeout; running past it calls onTimeout,
        // which fails the load like an error.
        adNative.loadSplashAd(slot, new TTAdNative.SplashAdListener() {
            @Override
            public void onError(int code, String message) {
                message = "onError #" + code + " " + message;
                adFailed(null);
            }

            @Override
            public void onSplashAdLoad(TTSplashAd ad) {
                // A null ad returns without reporting either received or failed.
                if (ad == null) {
                    return;
                }
                adReceived(null, 1);
                View splashView = ad.getSplashView();
                // Earlier content is cleared so the container holds only this splash view.
                adContainerView.removeAllViews();
                adContainerView.addView(splashView);

                // With customSkip, the SDK countdown is turned off and the app's own skip view and
                // button listener replace it.
                if (customSkip) {
                    ad.setNotAllowSdkCountdown();
                    showCustomSkipView();
                    setSkipButtonListener();
                }

                // Skip and time-over both go to closeAd, so the ad ends the same way whether the
                // user skips or the countdown runs out.
                ad.setSplashInteractionListener(new TTSplashAd.AdInteractionListener() {
                    @Override
                    public void onAdClicked(View view, int type) {
                        adClicked(null);
                    }

                    @Override
                    public void onAdShow(View view, int type) {
                        adShown(null);
                    }

                    @Override
                    public void onAdSkip() {
                        closeAd();
                    }

                    @Override
                    public void onAdTimeOver() {
                        closeAd();
                    }
                });
            }

            @Override
            public void onTimeout() {
                adFailed(null);
            }
        }, 3500);
        adRequested(null);
    }
}
