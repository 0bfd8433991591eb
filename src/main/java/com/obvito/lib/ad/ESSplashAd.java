/*
 * Base for splash ads of one placement that can show an optional custom skip control. The hosting
 * code supplies the container, skip layout, skip button and timer views through setters, and
 * subclasses call showCustomSkipView and setSkipButtonListener. Both the end of the countdown and
 * a skip click hide the skip layout and call closeAd, which empties the container and finishes the
 * activity. destroy stops the countdown timer before the base class cleanup.
 */
package com.obvito.lib.ad;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obvito.lib.ad.internal.AdConfig;
import com.obvito.lib.ad.internal.SimpleTimer;

public abstract class ESSplashAd extends ESAdObject {
	protected final boolean customSkip;
	protected ViewGroup adContainerView;
	protected View adSkipButtonView, adSkipLayoutView;
	private TextView adSkipTimerView;

	public ESSplashAd(Activity activity, String placementName) {
		super(activity, placementName);
		// Read once per instance from AdConfig under the placement's custom-skip key. When it is
		// false, showCustomSkipView does nothing.
		customSkip = AdConfig.getBoolean(false, "placement", placementName, "custom-skip");
	}

	protected void showCustomSkipView() {
		if (!customSkip) {
			return;
		}
		if (adSkipLayoutView != null) {
			adSkipLayoutView.setVisibility(View.VISIBLE);
			adSkipLayoutView.setAlpha(1f);
		}
		if (adSkipTimerView != null) {
			// Each timer run shows the remaining count and decrements it, and the run that finds
			// zero closes the ad. For example, a duration of 3 shows 3, 2 and 1, then closes on
			// the fourth run.
			countdownSeconds = AdConfig.getInteger(0, "placement", placementName, "duration");
			countdownTimer = SimpleTimer.schedule(1000, new Runnable() {
				@Override
				public void run() {
					if (countdownSeconds == 0) {
						if (adSkipLayoutView != null) {
							adSkipLayoutView.setVisibility(View.GONE);
						}
						closeAd();
					} else {
						adSkipTimerView.setText(String.valueOf(countdownSeconds));
						countdownSeconds--;
					}
				}
			}, 0);
		}
	}

	protected void closeAd() {
		adContainerView.removeAllViews();
		activity.finish();
	}

	@Override
	public void destroy() {
		if (countdownTimer != null) {
			countdownTimer.destroy();
			countdownTimer = null;
		}
		super.destroy();
	}

	public void setAdContainerView(ViewGroup view) {
		adContainerView = view;
	}

	public void setAdSkipButtonView(View view) {
		adSkipButtonView = view;
	}

	public void setAdSkipLayoutView(View view) {
		adSkipLayoutView = view;
		// The skip layout also serves as the click target unless a skip button was set before it.
		if (adSkipButtonView == null) {
			adSkipButtonView = adSkipLayoutView;
		}
	}

	public void setAdSkipTimerView(TextView view) {
		adSkipTimerView = view;
	}

	protected void setSkipButtonListener() {
		if (adSkipButtonView != null) {
			adSkipButtonView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (adSkipLayoutView != null) {
						adSkipLayoutView.setVisibility(View.GONE);
					}
					closeAd();
				}
			});
		}
	}

	//自定义skip-button View
	private int countdownSeconds;
	private SimpleTimer countdownTimer;
}
