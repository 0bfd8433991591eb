/*
 * Loads a single banner express ad for a placement and shows it inside a FrameLayout held in
 * adView. load replaces adView and requests one ad sized to the full screen width in dp by 50 dp.
 * On success it keeps the ad for later destruction, attaches interaction, dislike and, for the
 * download interaction type, download listeners, then starts rendering. The rendered view enters
 * adView only in onRenderSuccess, while a dislike choice empties adView and reports the ad closed.
 * All events are reported under subPlacement.
 */
package com.obvito.lib.ad.toutiao;

import android.app.Activity;
import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.bytedance.sdk.openadsdk.AdSlot;
import com.bytedance.sdk.openadsdk.FilterWord;
import com.bytedance.sdk.openadsdk.TTAdDislike;
import com.bytedance.sdk.openadsdk.TTAdNative;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import com.bytedance.sdk.openadsdk.TTAppDownloadListener;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.obvito.lib.ad.ESBannerAd;

import java.util.ArrayList;
import java.util.List;

public class ESToutiaoBannerAd extends ESBannerAd {
    private final TTAdNative adNative;
    /**
     * Every ad received by any load is added here and never removed, so destroy can release all of
     * them, not just the latest.
     */
    private final List<TTNativeExpressAd> expressAds = new ArrayList<>();
    private long lastLoadTime;

    private boolean downloadStarted = false;

    public ESToutiaoBannerAd(Activity activity, String placement) {
        super(activity, placement);
        this.adNative = TTAdSdk.getAdManager().createAdNative(activity);
    }


    private void setupAdListeners(TTNativeExpressAd expressAd) {
        expressAd.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
            @Override
            public void onAdClicked(View view, int type) {
                adClicked(subPlacement);
            }

            @Override
            public void onAdShow(View view, int type) {
                adShown(subPlacement);
            }

            @Override
            public void onRenderFail(View view, String msg, int code) {

            }

            // The previous content is cleared and the new banner view swapped in only once the SDK
            // reports a successful render.
            @Override
            public void onRenderSuccess(View view, float width, float height) {
                adView.removeAllViews();
                adView.addView(view);
            }
        });

        // Passing false selects the SDK's own dislike callback rather than the custom dialog.
        setupDislike(expressAd, false);

        // interaction type 4 is an app download ad
        if (expressAd.getInteractionType() != 4) {
            return;
        }
        //监听素材下载状态
        expressAd.setDownloadListener(new TTAppDownloadListener() {
            @Override
            public void onIdle() {
            }

            @Override
            public void onDownloadActive(long totalBytes, long currBytes, String fileName, String appName) {
                if (!downloadStarted) {
                    downloadStarted = true;
                }
            }

            @Override
            public void onDownloadPaused(long totalBytes, long currBytes, String fileName, String appName) {
            }

            @Override
            public void onDownloadFailed(long totalBytes, long currBytes, String fileName, String appName) {
            }

            @Override
            public void onDownloadFinished(long totalBytes, String fileName, String appName) {
            }

            @Override
            public void onInstalled(String fileName, String appName) {
            }
        });
    }

    /**
     * With showDialog set, a DislikeDialog built from the ad's filter words is installed, and
     * nothing is installed when there are no words. Otherwise the SDK dislike callback is used.
     * Both paths clear adView and report the close once a reason is picked.
     */
    private void setupDislike(TTNativeExpressAd expressAd, boolean showDialog) {
        if (showDialog) {
            List<FilterWord> words = expressAd.getDislikeInfo().getFilterWords();
            if (words == null || words.isEmpty()) {
                return;
            }
            DislikeDialog dislikeDialog = new DislikeDialog(activity, words);
            dislikeDialog.setOnDislikeItemClick(new DislikeDialog.OnDislikeItemClick() {
                @Override
                public void onItemClick(FilterWord filterWord) {
                    //用户选择不喜欢原因后，移除广告展示
                    adView.removeAllViews();
                    adClosed(subPlacement);
                }
            });
            expressAd.setDislikeDialog(dislikeDialog);
        } else {
            expressAd.setDislikeCallback(activity, new TTAdDislike.DislikeInteractionCallback() {
                @Override
                public void onShow() {
                }

                @Override
                public void onSelected(int position, String value, boolean enforce) {
                    adView.removeAllViews();
                    adClosed(subPlacement);
                }

                @Override
                public void onCancel() {
                }
            });
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        // Base cleanup runs first, then each ad kept from every load is destroyed.
        if (expressAds != null) {
            for (TTNativeExpressAd expressAd : expressAds) {
                expressAd.destroy();
            }
        }
    }

    @Override
    public void load() {
        // Each load replaces adView with a new empty container, and the listeners read the field
        // at callback time, so they fill whichever container is current.
        adView = new FrameLayout(activity);
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(dm);
        // Width in dp is pixels divided by density, truncated: 1080 px at density 3.0 gives 360,
        // so the slot asks for a 360 by 50 express view.
        int screenWidthDp = (int) ((float) dm.widthPixels / dm.density);
        int expressWidthDp = screenWidthDp;

        AdSlot adSlot = new AdSlot.Builder()
                .setCodeId(getPlaceId())
                .setSupportDeepLink(true)
                .setAdCount(1)
                .setExpressViewAcceptedSize(expressWidthDp, 50)
                .setImageAcceptedSize(640, 320)
                .build();

        adNative.loadBannerExpressAd(adSlot, new TTAdNative.NativeExpressAdListener() {
            @Override
            public void onError(int code, String message) {
                adFailed(subPlacement);
            }

            @Override
            public void onNativeExpressAdLoad(List<TTNativeExpressAd> ads) {
                // A null or empty list counts as a failure.
                if (ads == null || ads.size() == 0) {
                    adFailed(subPlacement);
                    return;
                }
                // Only the first ad is used, matching the ad count of 1 in the slot.
                TTNativeExpressAd expressAd = ads.get(0);
                expressAds.add(expressAd);
                expressAd.setSlideIntervalTime(30000);
                setupAdListeners(expressAd);
                lastLoadTime = System.currentTimeMillis();
                // Rendering finishes later, so adReceived is reported before the view appears in
                // adView.
                expressAd.render();
                adReceived(subPlacement, 1);
            }
        });
        // Reported once the request is issued; the callbacks above report the outcome.
        adRequested(subPlacement);
    }
}
