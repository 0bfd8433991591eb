/*
 * Exercises ad loading end to end under Robolectric. It initialises ESAdManager with the 'ads'
 * section of ESConfig and registers a listener that records request, receive and fail events as
 * strings. It loads a native placement and a banner, waits for both to fail, and checks the
 * recorded events. It then checks that a detached banner makes no new request, that the splash
 * screen finishes itself, and that once ESAdObject is ad-free a native load fails with no vendor
 * events, the banner placement reports disabled and the splash does not launch.
 */
package com.obvito.lib.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;


import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.app.ESConfig;
import com.obvito.pics.main.SplashActivity;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.obvito.pics.TestPicsApp;

import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/**
 * Placements load through ESAdManager and the vendor the config enables (tencent). The SDK
 * stand-in reports no ad, so the loaders' own fallbacks run; ad-free turns the placements off.
 */
@RunWith(RobolectricTestRunner.class)
public class ESAdManagerTest {
    /**
     * Event log in arrival order; requests and failures read 'kind format placement vendor',
     * receipts read 'receive placement', and the assertions match these exact strings.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Only onRequest, onFail and onReceive record anything; the other callbacks are left empty
     * because the test checks only requests and failures.
     */
    private final ESAdManager.AdEventListener recorder = new ESAdManager.AdEventListener() {
        public void onClick(ESAdManager.AdEventParam p) {
        }

        public void onClose(ESAdManager.AdEventParam p) {
        }

        public void onExpose(ESAdManager.AdEventParam p) {
        }

        public void onFail(ESAdManager.AdEventParam p) {
            events.add("fail " + p.format + " " + p.placement + " " + p.vendor);
        }

        public void onReceive(ESAdManager.AdEventParam p, int count, long responseTime) {
            events.add("receive " + p.placement);
        }

        public void onRequest(ESAdManager.AdEventParam p) {
            events.add("request " + p.format + " " + p.placement + " " + p.vendor);
        }

        public void onTimeout(ESAdManager.AdEventParam p) {
        }
    };

    /**
     * Ad-free and the registered listener live in process-wide singletons, so leaving them set
     * would carry into later tests.
     */
    @After
    public void restore() {
        ESAdObject.setAdFree(false);
        ESAdManager.getInstance().unregisterAdEvent(recorder);
    }

    @Test
    public void nativeBannerAndSplashFallBackWhenNoAdAndAdFreeRequestsNothing() throws Exception {
        // As StartActivity.initAds starts it on the way to the main screen (once per process).
        ESAdManager.Options options = new ESAdManager.Options();
        // A callback rather than a map: the manager reads the 'ads' section when it calls it, not
        // at this line.
        options.setConfigCallback(() -> ESConfig.getMap("ads"));
        ESAdManager.getInstance().init(ESApplicationHelper.getApplication(), options);
        // Guards the rest of the test, since every event string below expects vendor 'tencent'.
        assertTrue(ESAdManager.getInstance().isVendorEnable("tencent"));
        ESAdManager.getInstance().registerAdEvent(recorder);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Single-element arrays act as flags the anonymous listeners can set.
        boolean[] nativeFailed = {false};
        ESNativeAdLoader.ESNativeAdLoadListener nativeListener = new ESNativeAdLoader.ESNativeAdLoadListener() {
            public void onFailed() {
                nativeFailed[0] = true;
            }

            public void onLoaded(ESNativeAdItem item) {
                throw new AssertionError("the stand-in has no ad");
            }
        };
        // onFailed sets nativeFailed; onLoaded throws, so any ad arriving for native_imagelist
        // fails the test.
        ESNativeAdLoader.get("native_imagelist").loadAd(activity, nativeListener);
        ESBannerAdView banner = new ESBannerAdView(activity);
        // The banner is put in the activity's layout before it loads; -1 and -2 are MATCH_PARENT
        // and WRAP_CONTENT.
        activity.setContentView(banner, new ViewGroup.LayoutParams(-1, -2));
        boolean[] bannerFailed = {false};
        banner.loadAd("banner_imagelist", "test", new ESAdListener() {
            public void adReceived() {
            }

            public void adShown() {
            }

            public void adFailed() {
                bannerFailed[0] = true;
            }

            public void adClosed() {
            }

            public void adClicked() {
            }
        });
        // Both loads finish asynchronously, so the test polls until both failure callbacks have
        // run.
        TestPicsApp.waitFor(() -> nativeFailed[0] && bannerFailed[0]);
        // A banner with no ad hides itself fully (GONE) and does not keep blank space.
        assertEquals(View.GONE, banner.getVisibility());
        assertTrue(events.contains("request native native_imagelist tencent"));
        assertTrue(events.contains("fail native native_imagelist tencent"));
        assertTrue(events.contains("fail banner banner_imagelist tencent"));

        // Leaving the screen drops the banner's pending retry: no vendor ad is made for it after.
        events.clear();
        ((ViewGroup) banner.getParent()).removeView(banner);
        // Advances the main looper six seconds, so any retry the banner had posted within that
        // window would run and show up as a request.
        ShadowLooper.idleMainLooper(6, java.util.concurrent.TimeUnit.SECONDS);
        assertFalse(events.contains("request banner banner_imagelist tencent"));

        // The splash with no ad and no native fallback placement closes itself.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash fails asynchronously; waiting on isFinishing avoids assuming how long that
        // takes.
        TestPicsApp.waitFor(splash::isFinishing);
        assertTrue(events.contains("fail splash splash tencent"));

        // From here no vendor should be asked: events is cleared and must still be empty at the
        // end.
        ESAdObject.setAdFree(true);
        events.clear();
        nativeFailed[0] = false;
        // An ad-free load still reports onFailed to its listener, and one idle of the looper is
        // enough for it to arrive.
        ESNativeAdLoader.get("native_imagelist").loadAd(activity, nativeListener);
        ShadowLooper.idleMainLooper();
        assertTrue(nativeFailed[0]);
        assertFalse(ESAdObject.isAdEnable("banner_imagelist"));
        // With ad-free on, launching the splash starts no activity.
        SplashActivity.launch(activity, true);
        assertNull(Shadows.shadowOf(activity).getNextStartedActivity());
        assertTrue(events.isEmpty());
    }
}
