/*
 * Full-screen splash ad screen, shown without transition animations and impossible to leave with
 * the back key. launch() checks whether the splash placement is enabled and, unless forced,
 * enforces minimum intervals before starting it. The base class runs the main splash ad and calls
 * back into this class. Grouped ad events are appended to a "#"-separated log that is sent once in
 * onDestroy, and standalone events are sent as they happen. If the main ad fails, a configured
 * native ad is loaded instead and runs its own countdown before the screen closes.
 */
package com.obvito.pics.main;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.bstoneinfo.pics.R;
import com.obvito.lib.ad.ESAdListener;
import com.obvito.lib.ad.ESAdObject;
import com.obvito.lib.ad.ESNativeAdView;
import com.obvito.lib.ad.ESSplashAdActivity;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.app.ESConfig;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.app.ESVersionManager;
import com.obvito.lib.utils.ESTimer;
import com.obvito.lib.view.ESImageView;
import com.obvito.pics.app.AppConfig;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends ESSplashAdActivity {

    /**
     * force skips the interval checks but never the ad-enable check.
     */
    public static void launch(Activity activity, boolean force) {
        if (!ESAdObject.isAdEnable("splash")) {
            return;
        }
        if (!force) {
            int minCanShowFromLastShowSecond = ESConfig.getInteger(300, "ads.splash.showMinIntevalSecond");
            int minCanShowFromLastBackgroundSecond = ESConfig.getInteger(120, "ads.splash.backMinIntevalSecond");
            // With both intervals at zero or below, only forced launches show the splash.
            if (minCanShowFromLastShowSecond <= 0 && minCanShowFromLastBackgroundSecond <= 0) {
                return;
            }

            // Example: with 300 seconds configured, a splash shown 200 seconds ago blocks this one
            // (200000 < 300000 ms); lastShowTime starts at 0, so the first launch in a process
            // passes.
            if (System.currentTimeMillis() - lastShowTime < minCanShowFromLastShowSecond * 1000) {
                return;
            }
            // Example: with 120 seconds configured, returning 90 seconds after the app went to the
            // background shows no splash.
            if (System.currentTimeMillis() - ESApplicationHelper.getInstance().getLastBackgroundTimeInCurrentLanuch() < minCanShowFromLastBackgroundSecond * 1000) {
                return;
            }
        }
        // Recorded before startActivity, so an attempt that throws below still counts against the
        // interval.
        lastShowTime = System.currentTimeMillis();

        Intent intent = new Intent(activity, SplashActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            activity.startActivity(intent);
            // Passing 0 and 0 disables the enter animation, so the splash appears without a
            // transition.
            activity.overridePendingTransition(0, 0);
        } catch (Exception ignored) {
        }
    }

    /**
     * Static, so the interval spans all splash instances in the process but resets when the
     * process restarts.
     */
    private static long lastShowTime;

    // 日志发送策略：
    // 一次显示过程中的事件，如AD请求、加载、显示、点击等，收集到“#”分隔的字符串eventLog中，在关闭页面时一次发送
    // 独立发生的事件直接发送
    private String eventLog = "#";

    @Override
    protected void onSetContentView() {
        // The layout depends on the forced-skip-text setting, and that setting also decides which
        // view acts as the skip button below.
        setContentView(AppConfig.isSplashForceSkipText() ? R.layout.splash : R.layout.splash1);

        TextView versionView = findViewById(R.id.tv_version);
        versionView.setText(ESVersionManager.getAppVersionName());
        skipLayout = findViewById(R.id.layout_skip);
        skipButton = findViewById(R.id.skip_button);
        timerView = findViewById(R.id.tv_timer);

        setAdContainerView(findViewById(R.id.adsRl));
        setAdSkipLayoutView(skipLayout);
        // With forced skip text, a separate button is registered with the base class; otherwise
        // the whole skip layout serves as the button for the native-ad path.
        if (AppConfig.isSplashForceSkipText())
            setAdSkipButtonView(skipButton);
        else
            skipButton = skipLayout;
        setAdSkipTimerView(timerView);
    }

    /**
     * Created only by the native-ad fallback and released in onDestroy.
     */
    private ESTimer timer;
    private View skipLayout;
    private View skipButton;
    private TextView timerView;

    @Override
    protected void onDestroy() {
        // The log of the whole visit is sent once; for example, an ad type T that loads and shows
        // produces "#TLOAD#TSHOW#".
        ESEventAnalyses.event("SplashAd", "Progress", eventLog);

        if (null != timer) {
            timer.destroy();
            timer = null;
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // Also applied when closing, so that leaving the splash has no animation either.
        this.overridePendingTransition(0, 0);
    }

    @Override
    protected void onForceClose() {
        ESEventAnalyses.event("SplashAd_ForceClose");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Consuming the back key keeps the user from leaving the splash that way; it closes
            // through skip, a click, the countdown or a failure.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected String onGetPlacementName() {
        return "splash";
    }

    @Override
    protected void adRequest() {
        ESEventAnalyses.event("SplashAd_Request");
    }

    @Override
    protected void adReceived(String adType) {
        ESEventAnalyses.event("SplashAd_Load");
        eventLog += adType + "LOAD#";
    }

    @Override
    protected void adFailed() {
        ESEventAnalyses.event("SplashAd_Fail");
        // A failed main ad falls back to a native ad instead of closing straight away.
        loadNativeAd();
    }

    private void loadNativeAd() {
        String nativePlacementName = ESConfig.getString("ads.splash.native_placement_name");
        // With no native placement configured, the splash closes at once.
        if (TextUtils.isEmpty(nativePlacementName)) {
            finish();
            return;
        }

        final ESNativeAdView adView = findViewById(R.id.adNative);

        final View customView = LayoutInflater.from(this).inflate(R.layout.image_native_ad, null);
        final ESImageView imageAdView = customView.findViewById(R.id.ad_image);

        adView.loadAd(nativePlacementName, "splash", customView,
                new ESAdListener() {

                    @Override
                    public void adReceived() {
                        eventLog += "NativeLoad#";
                        ESEventAnalyses.event("SplashAd_NativeShow");

                        // The skip control appears only once the native ad has arrived; skipButton
                        // is either the separate button or the skip layout itself, as chosen in
                        // onSetContentView.
                        skipLayout.setVisibility(View.VISIBLE);
                        skipButton.setOnClickListener(v -> onSkipClick(v));

                        final int delay = ESConfig.getInteger(5, "placement.splash.duration");
                        // A one-element array, because the anonymous Runnable cannot change a
                        // captured local.
                        final int[] countDownSecond = {delay};
                        timer = ESTimer.schedule(1000, new Runnable() {
                            @Override
                            public void run() {
                                // With a duration of 5, successive runs show 5, 4, 3, 2 and 1, and
                                // the sixth run finishes the screen.
                                if (countDownSecond[0] == 0) {
                                    finish();
                                } else {
                                    timerView.setText(String.valueOf(countDownSecond[0]));
                                    countDownSecond[0]--;
                                }
                            }
                        }, ESConfig.getInteger(0, "ads.splash.native_delay_seconds") * 1000);
                    }

                    @Override
                    public void adShown() {
                        eventLog += "NativeShow#";
                    }

                    @Override
                    public void adClicked() {
                        ESEventAnalyses.event("SplashAd_NativeClick");
                        eventLog += "NativeClick#";
                        // A click on the native ad closes the splash as well.
                        finish();
                    }

                    @Override
                    public void adClosed() {
                    }

                    @Override
                    public void adFailed() {
                        // A failed native ad closes the splash, so the user is never left on an
                        // empty screen.
                        finish();
                    }

                    private void onSkipClick(View v) {
                        finish();
                    }

                },
                new ESNativeAdView.BindListener() {
                    @Override
                    public void onBindImage(String imagePath, int imageWidth, int imageHeight) {
                        // Only the image is bound; the title, body, icon and logo callbacks ignore
                        // their data.
                        imageAdView.setImageLocal(imagePath);
                    }

                    @Override
                    public void onBindTitle(String title) {
                    }

                    @Override
                    public void onBindBody(String body) {
                    }

                    @Override
                    public void onBindIcon(String iconPath) {
                    }

                    @Override
                    public void onBindLogo(Bitmap bitmap) {
                    }

                    @Override
                    public View onGetCloseButton() {
                        return customView.findViewById(R.id.ad_close);
                    }

                    @Override
                    public List<View> onGetClickableViews() {
                        // Both the whole custom view and the image accept clicks for the ad.
                        List<View> clickableViews = new ArrayList<>();
                        clickableViews.add(customView);
                        clickableViews.add(imageAdView);
                        return clickableViews;
                    }

                });
        // These request events are recorded after loadAd has been called.
        ESEventAnalyses.event("SplashAd_NativeRequest");
        eventLog += "NativeRequest#";

    }

    @Override
    protected void adShown(String adType) {
        ESEventAnalyses.event("SplashAd_Exposure");
        eventLog += adType + "SHOW#";
    }

    @Override
    protected void adClicked(String adType) {
        ESEventAnalyses.event("SplashAd_Click");
        eventLog += adType + "CLICK#";
    }

}
