/*
 * Shows a Baidu splash ad and finishes the host activity when the splash ends. start hands a
 * listener and the ad container to a new SplashAd. When the ad appears and a configured duration
 * is positive, the listener shows the skip button and starts a countdown. finishSplash and destroy
 * both cancel that shared timer.
 */
package com.obvito.lib.ad.baidu;

import android.view.View;

import com.baidu.mobads.AdView;
import com.baidu.mobads.SplashAd;
import com.baidu.mobads.SplashAdListener;
import com.obvito.lib.ad.ESSplashAd;
import com.obvito.lib.common.app.ESAnalytics;
import com.obvito.lib.common.app.ESConfig;
import com.obvito.lib.common.utils.ESLogger;
import com.obvito.lib.common.utils.ESTimer;
import com.obvito.lib.ui.activity.ESActivity;

public class ESBaiduSplashAd extends ESSplashAd {
	
	public ESBaiduSplashAd(ESActivity activity, String placementId){
		super(activity, placementId, "baidu");
		AdView.setAppSid(activity, getAppId());
	}

	@Override
	public void start() {
		SplashAdListener adListener = new SplashAdListener() {
			// 跳过按钮上的倒计时秒数，取自配置
			private int remainingSeconds = ESConfig.getInt(0, new String[] { "ads", "placement", placement, "duration" });

			@Override
			public void onAdPresent() {
				ESAnalytics.logEvent("Splash_Succ");
				notifyShown();
				if (remainingSeconds > 0) {
					if (skipView != null) {
						skipView.setVisibility(View.VISIBLE);
						activity.setClickListener(skipView, new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								// The label records how many seconds were left when the user
								// skipped.
								ESAnalytics.logEvent("Splash_Skip", "Label", remainingSeconds + "");
								finishSplash();
							}
						});
					}
					if (countdownView != null) {
						// Each tick shows the current count and then lowers it. With a duration of
						// 3 the label reads 3s, 2s, 1s, and the fourth tick calls finishSplash.
						countdownTimer = ESTimer.schedule(1000, new Runnable() {

							@Override
							public void run() {
								if (remainingSeconds == 0) {
									finishSplash();
								} else {
									countdownView.setText(remainingSeconds + "s");
									remainingSeconds--;
								}
							}
						}, 0);
					}
				}
			}

			@Override
			public void onAdFailed(String arg0) {
				ESLogger.info("onAdFailed " + arg0);
				ESAnalytics.logEvent("Splash_Fail");
				notifyFailed();
			}

			@Override
			public void onAdDismissed() {
				ESLogger.info("onAdDismissed");
				// A dismissal by the SDK ends the splash the same way a finished countdown does.
				finishSplash();
			}

			@Override
			public void onAdClick() {
				ESAnalytics.logEvent("Splash_Click");
				notifyClicked();
			}
		};
		ESAnalytics.logEvent("Splash_Request");
		// The SplashAd object is not kept, because all later behaviour arrives through adListener.
		new SplashAd(activity, adContainer, adListener, getPlacementId(), canClick());
		notifyRequested();
	}

	/**
	 * This stays null when no countdown was started, which is why both users check it.
	 */
	private ESTimer countdownTimer;

	/**
	 * The timer is cancelled first so that a later tick cannot call finish a second time.
	 */
	private void finishSplash() {
		if (countdownTimer != null) {
			countdownTimer.cancel();
		}
		activity.finish();
	}

	@Override
	public void destroy() {
		// This stops the countdown when the ad is destroyed without going through finishSplash.
		if (countdownTimer != null) {
			countdownTimer.cancel();
		}
		super.destroy();
	}

}
