/*
 * Hosts a splash ad. onCreate reads the placement's vendor weights and lets the subclass set its
 * content and views, then loadNextAd tries vendors one at a time until one loads or the attempt
 * runs out. A force-close timer finishes the activity if no ad is received in time, and receiving
 * an ad cancels that timer. The protected hooks report vendor events to subclasses and do nothing
 * by default, except adFailed, which finishes the activity; onDestroy releases the timer and the
 * current ad.
 */
package com.obvito.lib.ad;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvito.lib.ad.internal.AdConfig;
import com.obvito.lib.ad.internal.SimpleTimer;

import java.util.Map;

/**
 * SplashActivity，用于加载开屏广告View
 *
 */
public abstract class ESSplashAdActivity extends Activity {
	private long startTime;
	private Map<String, Integer> vendorWeights;
	private ESSplashAd currentAd;
	private ViewGroup adContainer;
	private View adSkipLayout, adSkipButton;
	private TextView adSkipTimer;
	private SimpleTimer forceCloseTimer;

	protected void adShown(String vendor) {

	}

	protected void adClicked(String vendor) {

	}

	protected void adReceived(String vendor) {

	}

	protected void adClosed() {

	}

	protected abstract void onSetContentView();

	protected abstract String onGetPlacementName();

	protected void adRequest() {

	}

	protected void adFailed() {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		vendorWeights = ESAdObject.getVendorWeights(onGetPlacementName());
		// With no vendors configured for the placement there is nothing to show, so the activity
		// closes before any content is set.
		if (vendorWeights.isEmpty()) {
			finish();
			return;
		}
		onSetContentView();
		startTime = System.currentTimeMillis();
		adRequest();
		loadNextAd();
		// A value of 8 posts the task for 8000 ms. adReceived destroys the timer, so the task
		// fires only when no vendor delivers an ad before then.
		int forceCloseTimeInSeconds = AdConfig.getInteger(8, "splash.force_close_seconds");
		forceCloseTimer = SimpleTimer.post(new Runnable() {
			@Override
			public void run() {
				onForceClose();
				finish();
			}
		}, forceCloseTimeInSeconds * 1000);
	}

	protected void onForceClose() {

	}

	private void loadNextAd() {
		long passedTime = System.currentTimeMillis() - startTime;
		// Stops trying once every vendor has been picked, or once more than 5000 ms have passed
		// since onCreate, even if vendors remain.
		if (vendorWeights.isEmpty() || passedTime > 5000) {
			adFailed();
			return;
		}
		if (currentAd != null) {
			currentAd.destroy();
		}
		String vendor = ESAdObject.pickVendor(vendorWeights);
		// Removing the picked vendor means each vendor is tried at most once. When createAd
		// returns null for a vendor, the recursive call moves on to the next one.
		vendorWeights.remove(vendor);
		currentAd = (ESSplashAd) ESAdObject.createAd(this, "splash", onGetPlacementName(), vendor);
		if (currentAd == null) {
			loadNextAd();
			return;
		}
		if (adContainer != null) {
			currentAd.setAdContainerView(adContainer);
		}
		if (adSkipLayout != null) {
			currentAd.setAdSkipLayoutView(adSkipLayout);
		}
		if (adSkipButton != null) {
			currentAd.setAdSkipButtonView(adSkipButton);
		}
		if (adSkipTimer != null) {
			currentAd.setAdSkipTimerView(adSkipTimer);
		}
		currentAd.setAdListener(new ESAdListener() {
			@Override
			public void adClicked() {
				// When the placement's close_on_adclicked flag is set, a click finishes the
				// activity; the subclass hook still runs afterwards.
				if (AdConfig.getBoolean(false, "placement", currentAd.getPlacementName(), "close_on_adclicked")) {
					finish();
				}
				ESSplashAdActivity.this.adClicked(currentAd.getVendorName());
			}

			@Override
			public void adClosed() {
				ESSplashAdActivity.this.adClosed();
			}

			@Override
			public void adFailed() {
				loadNextAd();
			}

			@Override
			public void adReceived() {
				if (forceCloseTimer != null) {
					forceCloseTimer.destroy();
					forceCloseTimer = null;
				}
				ESSplashAdActivity.this.adReceived(currentAd.getVendorName());
			}

			@Override
			public void adShown() {
				ESSplashAdActivity.this.adShown(currentAd.getVendorName());
			}
		});
		currentAd.setTimeoutSeconds(4);
		currentAd.load();
	}

	@Override
	protected void onDestroy() {
		if (forceCloseTimer != null) forceCloseTimer.destroy();
		if (currentAd != null) {
			currentAd.destroy();
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		//返回键禁用
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	protected void setAdContainerView(ViewGroup view) {
		adContainer = view;
	}

	protected void setAdSkipButtonView(View view) {
		adSkipButton = view;
	}

	protected void setAdSkipLayoutView(View view) {
		adSkipLayout = view;
	}

	protected void setAdSkipTimerView(TextView view) {
		adSkipTimer = view;
	}
}
