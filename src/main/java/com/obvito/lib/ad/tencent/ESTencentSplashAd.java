/*
 * Fetches a vendor splash ad into adContainerView and reports its lifecycle to the base class. It
 * also logs each event, and the time between stages, under the event name "TencentSplashAD". The
 * long fields are timestamps set by the callbacks, where 0 means a stage has not happened yet.
 * Each stage measures from an earlier one: request to load, load to present, present to exposure,
 * and exposure to click or dismiss. Dismissal finishes the hosting activity.
 */
package com.obvito.lib.ad.tencent;

import android.app.Activity;

import com.obvito.lib.ad.ESAdManager;
import com.obvito.lib.ad.ESSplashAd;
import com.qq.e.ads.splash.SplashAD;
import com.qq.e.ads.splash.SplashADListener;
import com.qq.e.comm.util.AdError;

import java.util.HashMap;
import java.util.Map;

public class ESTencentSplashAd extends ESSplashAd
{
    private long exposureTime;
    private long loadedTime;
    // 发起开屏广告请求的时间
    private long splashRequestTime;
    private long presentTime;

    public ESTencentSplashAd(Activity activity, String placeId)
    {
        super(activity, placeId);
    }

    private void logDuration(String key, long duration)
    {
        Map<String, String> map = new HashMap<String, String>();
        // Durations are truncated to whole hundreds of milliseconds, so 1234 becomes 1200. A
        // negative duration marks a missing earlier stage and is logged as "None".
        map.put(key + "-duration", duration >= 0 ? String.valueOf(duration / 100 * 100) : "None");
        ESAdManager.getInstance().logEvent("TencentSplashAD", map);
    }

    private void logSplashEvent(String key, String value)
    {
        Map<String, String> map = new HashMap<String, String>();
        map.put(key, value);
        ESAdManager.getInstance().logEvent("TencentSplashAD", map);
    }

    @Override
    public void load()
    {
        // When customSkip is set, adSkipButtonView is passed as the skip view and only shown after
        // exposure; otherwise the SDK gets null.
        SplashAD splashAd = new SplashAD(activity, customSkip ? adSkipButtonView : null, getVendorAppId(), getPlaceId(), new SplashADListener()
        {
            @Override
            public void onADDismissed()
            {
                logSplashEvent("Event", "Dismissed");
                // Gives -1 when exposure was never recorded, which logDuration writes as "None".
                long duration = (exposureTime == 0) ? -1 : (System.currentTimeMillis() - exposureTime);
                logDuration("Dismiss", duration);

                activity.finish();
            }

            @Override
            public void onNoAD(AdError error)
            {
                String failReason = "TecentSplash" + "-" + error.getErrorCode() + "-" + error.getErrorMsg();

                String text = "onNoAD " + failReason;

                logSplashEvent("Event", "NoAD");
                // Only the numeric error code is logged as FailReason; the combined
                // code-and-message string goes to adFailed.
                logSplashEvent("FailReason", String.valueOf(error.getErrorCode()));

                long duration = System.currentTimeMillis() - splashRequestTime;
                logDuration("NoAD", duration);

                adFailed(null, failReason);
            }

            @Override
            public void onADPresent()
            {
                presentTime = System.currentTimeMillis();

                logSplashEvent("Event", "Present");

                long duration = (loadedTime == 0) ? -1 : (presentTime - loadedTime);
                logDuration("Present", duration);
            }

            @Override
            public void onADClicked()
            {
                logSplashEvent("Event", "Click");

                long duration = (exposureTime == 0) ? -1 : (System.currentTimeMillis() - exposureTime);
                logDuration("Click", duration);
                adClicked(null);
            }

            @Override
            public void onADLoaded(long expireTimestamp)
            {
                loadedTime = System.currentTimeMillis();
                logSplashEvent("Event", "Loaded");

                long duration = loadedTime - splashRequestTime;
                logDuration("Load", duration);
                // A splash load always reports exactly one ad.
                adReceived(null, 1);
            }

            @Override
            public void onADExposure()
            {
                exposureTime = System.currentTimeMillis();
                logSplashEvent("Event", "Exposure");

                long duration = (presentTime == 0) ? -1 : (exposureTime - presentTime);
                logDuration("Exposure", duration);
                adShown(null);
                if (customSkip)
                {
                    showCustomSkipView();
                }
            }

            @Override
            public void onADTick(long millisUntilFinished)
            {
            }
        }, 3500);

        splashAd.fetchAndShowIn(adContainerView);
        adRequested(null);
        logSplashEvent("Event", "Request");
        // The request time is recorded after fetchAndShowIn returns, and both the Load and NoAD
        // durations measure from it.
        splashRequestTime = System.currentTimeMillis();
    }
}
