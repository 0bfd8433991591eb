/*
 * A frame whose root view is an ESBannerAdView. When the frame loads, it starts a banner load for
 * its placement and sub-placement and forwards each ad event to an optional listener.
 */
package com.obvito.lib.ad;

import android.content.Context;

import com.obvito.lib.ui.frame.ESFrame;

@Deprecated
public class ESBannerAdFrame extends ESFrame {
	private final String placementId;
	private final String subPlacement;
	private final ESBannerAdView adView;
	/**
	 * May be null; each forwarded event reads it at call time, so a listener set after onLoad
	 * still gets later events.
	 */
	private ESAdListener adListener;

	public ESBannerAdFrame(Context context, String placementId, String subPlacement) {
		super(new ESBannerAdView(context));
		adView = (ESBannerAdView) getRootView();
		this.placementId = placementId;
		this.subPlacement = subPlacement;
	}

	public void setAdListener(ESAdListener listener) {
		adListener = listener;
	}

	@Override
	protected void onLoad() {
		super.onLoad();
		adView.loadAd(placementId, subPlacement, new ESAdListener() {
			@Override
			public void adReceived() {
				if (adListener != null) {
					adListener.adReceived();
				}
			}

			@Override
			public void adShown() {
				if (adListener != null) {
					adListener.adShown();
				}
			}

			@Override
			public void adFailed() {
				if (adListener != null) {
					adListener.adFailed();
				}
			}

			@Override
			public void adClosed() {
				if (adListener != null) {
					adListener.adClosed();
				}
				// Closing dismisses the frame after the listener has been told.
				dismiss();
			}

			@Override
			public void adClicked() {
				if (adListener != null) {
					adListener.adClicked();
				}
			}
		});
	}

}
