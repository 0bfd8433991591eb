// Stand-in for the Pangle (ByteDance) ad SDK (not served): loads nothing, reports no ad.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TTAdSdk {
    /** The SDK's "no ad" error code. */
    static final int NO_AD = 20001;
    static final String NO_AD_MESSAGE = "no ad: the Pangle SDK is not in this build";

    private static final TTAdManager MANAGER = new TTAdManager() {
        @Override
        public TTAdNative createAdNative(Context context) {
            return new NoAdNative();
        }
    };

    public static TTAdManager getAdManager() {
        return MANAGER;
    }

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    /**
     * Every load here ignores the slot and the timeout and only posts onError with the no-ad code
     * to the main thread, so onTimeout and the load callbacks never run. The real SDK requests an
     * ad instead.
     */
    private static class NoAdNative implements TTAdNative {
        @Override
        public void loadBannerExpressAd(AdSlot slot, final NativeExpressAdListener listener) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(NO_AD, NO_AD_MESSAGE);
                }
            });
        }

        @Override
        public void loadNativeExpressAd(AdSlot slot, NativeExpressAdListener listener) {
            loadBannerExpressAd(slot, listener);
        }

        @Override
        public void loadExpressDrawFeedAd(AdSlot slot, NativeExpressAdListener listener) {
            loadBannerExpressAd(slot, listener);
        }

        @Override
        public void loadFeedAd(AdSlot slot, final FeedAdListener listener) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(NO_AD, NO_AD_MESSAGE);
                }
            });
        }

        @Override
        public void loadSplashAd(AdSlot slot, final SplashAdListener listener, int timeout) {
            post(new Runnable() {
                @Override
                public void run() {
                    listener.onError(NO_AD, NO_AD_MESSAGE);
                }
            });
        }
    }
}
