/*
 * Shows a banner ad in this layout, trying ad platforms one at a time until one delivers. loadAd
 * stores the placement and tag, fetches a weighted map of platforms, sizes the layout to full
 * width by 50dp and calls showNextAd. showNextAd takes one platform out of the map, creates and
 * starts its banner, and keeps the layout hidden until the ad listener reports a received ad. A
 * failed ad leads to loadNext, which tries the remaining platforms or schedules a delayed reload
 * of the whole map.
 */
package com.obvito.lib.ad;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.obvito.lib.ad.util.DensityUtils;

import java.util.Map;

public class ESBannerAdLayout extends RelativeLayout {
    private ESBannerAd bannerAd;
    /**
     * Platforms still untried in the current round, passed to pickPlatform as weights; each tried
     * entry is removed, and loadAd must fill this before showNextAd runs.
     */
    private Map<String, Integer> pendingAds;
    private ESAdListener listener;
    private String placement;
    private String tag;
    /**
     * Set once any platform yields an ad object; without it, a placement whose platforms all fail
     * to be created would not schedule retries.
     */
    private boolean adRequested;
    /**
     * Kept so onDetachedFromWindow can cancel a retry that is still waiting to run.
     */
    private Runnable retryRunnable;

    public ESBannerAdLayout(Context context) {
        this(context, null);
    }

    public ESBannerAdLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ESBannerAdLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void loadNext() {
        if (pendingAds.size() > 0) {
            showNextAd();
        } else if (adRequested) {
            // All platforms failed: reload the list and retry later
            postDelayed(retryRunnable = new Runnable() {
                @Override
                public void run() {
                    pendingAds = ESAdObject.getPlatformWeights(placement);
                    showNextAd();
                }
            }, 5000);
        }
    }

    private void showNextAd() {
        // Reached when loadAd or the delayed retry gets an empty platform map; the layout is
        // hidden and nothing is requested.
        if (pendingAds.isEmpty()) {
            this.setVisibility(View.GONE);
            return;
        }

        // The previous platform's banner is released before another one replaces the field.
        if (bannerAd != null) {
            bannerAd.destroy();
        }

        String type = ESAdObject.pickPlatform(pendingAds);
        pendingAds.remove(type);
        // The cast requires this layout to have been built with an Activity context; any other
        // context throws ClassCastException here.
        bannerAd = (ESBannerAd) ESAdObject.createAd((Activity) getContext(), "banner", placement, type);
        // A null means this platform could not be created, so the next untried platform is used
        // without a request being counted.
        if (bannerAd == null) {
            loadNext();
            return;
        }
        adRequested = true;
        bannerAd.setAdTag(tag);

        bannerAd.setAdListener(new ESAdListener() {
            @Override
            public void adReceived() {
                setVisibility(View.VISIBLE);
                if (listener != null) {
                    listener.adReceived();
                }
            }

            @Override
            public void adFailed() {
                removeView(bannerAd.getAdView());
                loadNext();
            }

            @Override
            public void adClosed() {
                if (listener != null) {
                    listener.adClosed();
                }
            }
        });
        bannerAd.start();
        if (bannerAd.getAdView() != null) {
            ViewGroup view = bannerAd.getAdView();
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-1, -2);
            params.addRule(CENTER_HORIZONTAL);
            params.addRule(ALIGN_PARENT_BOTTOM);
            this.addView(view, params);
            // The ad view is added while the whole layout stays GONE; adReceived makes it VISIBLE.
            this.setVisibility(View.GONE);
        }
    }

    public static int getBannerHeight() {
        // Converts 50dp to pixels with the manager's context, for example 150px at a density of 3.
        return DensityUtils.dip2px(ESAdManager.getContext(), 50.0F);
    }

    public void loadAd(String placement, String tag, ESAdListener listener) {
        this.placement = placement;
        this.tag = tag;
        pendingAds = ESAdObject.getPlatformWeights(placement);
        this.listener = listener;
        // getLayoutParams must already be set, for example by a parent or XML inflation, otherwise
        // the next line throws NullPointerException.
        ViewGroup.LayoutParams params = this.getLayoutParams();
        params.width = LayoutParams.MATCH_PARENT;
        params.height = getBannerHeight();
        setLayoutParams(params);
        showNextAd();
    }

    /**
     * Cancels a pending retry and releases the platform ad once the view leaves the window.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(retryRunnable);
        if (bannerAd != null) {
            bannerAd.destroy();
        }
    }

}
