/*
 * Shows a single native ad inside this frame's root view, which is hidden as soon as the frame
 * loads. loadAd runs on every resume and whenever the ad-free notification is posted. It stops
 * early if ads are disabled, if a request is already running, or if the current ad was bound less
 * than 15 seconds ago. Otherwise it requests an ad, binds the result into the root view and
 * records when it did so. The shared fields adLoading, adItem and lastAdLoadTime carry that state
 * between these calls and the listener callbacks.
 */
package com.obvito.pics.profile;

import android.content.Context;
import android.view.View;

import ads.ui.AdViewHelper;

import com.obvito.lib.ad.ESAdObject;
import com.obvito.lib.ad.ESNativeAdItem;
import com.obvito.lib.ad.ESNativeAdLoader;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.ui.frame.ESFrame;

import java.util.Observable;
import java.util.Observer;

public class NativeAdFrame extends ESFrame {
    private ESNativeAdItem adItem;
    /**
     * Set to true only by adClosed and never reset here, so a closed ad keeps this frame empty for
     * the frame's lifetime.
     */
    private boolean adDisabled = false;
    private boolean adLoading = false;
    /**
     * Time of the last successful bind, or 0 when there was none. A value of 0 always lets the
     * throttle in loadAd pass.
     */
    private long lastAdLoadTime = 0;
    /**
     * Stays at -1 until setAdWidth is called, and is passed unchanged to the binder.
     */
    private int adWidth = -1;
    private final String adSlotName;
    private final int adLayoutId;

    public NativeAdFrame(Context context, int adLayoutId, String adSlotName) {
        super(context);
        this.adLayoutId = adLayoutId;
        this.adSlotName = adSlotName;
    }

    private void loadAd() {
        // This path is also reached after a close, so it destroys the held ad and hides the root
        // view every time.
        if (adDisabled || !ESAdObject.isAdEnable("native_main")) {
            setAdItem(null);
            adLoading = false;
            getRootView().setVisibility(View.GONE);
            return;
        }
        if (adLoading) {
            return;
        }
        long curTime = System.currentTimeMillis();
        // The throttle applies only while an ad is held. For example, a bind at 100000 ms followed
        // by a resume at 110000 ms gives 10000 < 15000, so nothing happens; a resume at 116000 ms
        // reloads. After a failure, adItem is still null, so the next call retries at once.
        if (adItem != null && (curTime - lastAdLoadTime < 15000)) {
            return;
        }
        // Set before the request starts, so that a resume and a notification arriving together
        // issue only one request.
        adLoading = true;
        ESNativeAdLoader loader = ESNativeAdLoader.get("native_main");
        loader.loadAd(getActivity(), new ESNativeAdLoader.ESNativeAdLoadListener() {
            @Override
            public void onFailed() {
                adLoading = false;
            }

            @Override
            public void onLoaded(ESNativeAdItem item) {
                adLoading = false;

                // Ads may have been switched off while the request was pending, so the new item is
                // destroyed without being stored.
                if (!ESAdObject.isAdEnable("native_main")) {
                    item.destroy();
                    return;
                }

                // setAdItem destroys any previous item before storing this one.
                setAdItem(item);
                item.addListener(new ESNativeAdItem.ESNativeAdItemListener() {
                    @Override
                    public void adClicked() {
                        // Reset the refresh interval so a new ad is loaded right away
                        lastAdLoadTime = 0;
                        loadAd();
                    }

                    @Override
                    public void adShown() {

                    }

                    @Override
                    public void adClosed() {
                        // Stop showing ads in this frame once the user closes one
                        adDisabled = true;
                        getRootView().setVisibility(View.GONE);
                        setAdItem(null);
                    }
                });
                AdViewHelper.bindNativeAdItemWithWidth(getRootView(), item, adLayoutId, adWidth, adSlotName);
                // Stamped only after a successful bind, which starts the 15 second window.
                lastAdLoadTime = System.currentTimeMillis();
            }
        });
    }

    /**
     * adItem changes only here, and the previous item is always destroyed first. Passing null
     * releases the current ad.
     */
    private void setAdItem(ESNativeAdItem item) {
        if (adItem != null) {
            adItem.destroy();
        }
        adItem = item;
    }

    @Override
    protected void destroy() {
        setAdItem(null);
        super.destroy();
    }

    /**
     * The width affects only later binds, so it must be set before an ad loads to take effect.
     */
    public void setAdWidth(int width) {
        adWidth = width;
    }

    @Override
    protected void onLoad() {
        super.onLoad();
        getRootView().setVisibility(View.GONE);
        ESApplicationHelper.defaultNotificationCenter.addObserver(this, "UserRewardsManager.NOTIFICATION_AD_FREE_CHANGED", new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                loadAd();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The existing ad is resumed before loadAd, which may replace it if the window has passed.
        if (adItem != null) {
            adItem.resume();
        }
        loadAd();
    }
}
