/*
 * Shows a native ad for a named placement inside this layout, using a per-placement
 * ESNativeAdLoader for preloading, image sizing and loading. loadAd passes the loaded item a
 * container and a BindListener, and the view the item binds replaces this layout's children. The
 * detached flag follows window attach and detach, and it decides whether a late load result is
 * shown or handed back to the loader's cache; detaching also destroys the ad currently held.
 */
package com.obvito.lib.ad;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

public class ESNativeAdView extends RelativeLayout {
	public static void preload(Activity activity, String placement) {
		ESNativeAdLoader.get(placement).preload(activity);
	}

	public static void setImageSize(String placement, int width, int height) {
		ESNativeAdLoader.get(placement).setImageSize(width, height);
	}

	/**
	 * getContext() is cast to Activity, so the view must be created with an Activity context.
	 * Results that arrive after the view is detached send no events to adListener.
	 */
	public void loadAd(final String placement, final String adFormat, final View container, final ESAdListener adListener, final BindListener bindListener) {
		ESNativeAdLoader loader = ESNativeAdLoader.get(placement);
		loader.loadAd((Activity) getContext(), new ESNativeAdLoader.ESNativeAdLoadListener() {
			@Override
			public void onLoaded(ESNativeAdItem item) {
				if (detached) {
					loader.returnToCache(item);
					return;
				}
				if (adListener != null) adListener.adReceived();
				// The ad from an earlier loadAd is destroyed before the new one is kept, so this
				// view holds at most one item.
				if (currentAd != null) currentAd.destroy();
				currentAd = item;
				currentAd.addListener(new ESNativeAdItem.ESNativeAdItemListener() {
					@Override
					public void adShown() {
					}

					@Override
					public void adClicked() {
						if (adListener != null) adListener.adClicked();
					}

					@Override
					public void adClosed() {
						if (adListener != null) adListener.adClosed();
					}
				});
				item.bindAdView(container, adFormat, bindListener, adView -> showAdView(adView));
			}

			@Override
			public void onFailed() {
				if (detached) {
					return;
				}
				if (adListener != null) adListener.adFailed();
			}

			private void showAdView(View adView) {
				setVisibility(VISIBLE);
				removeAllViews();
				addView(adView);
			}
		});
	}

	private ESNativeAdItem currentAd;
	private boolean detached;

	/**
	 * Hooks the item calls while binding. Every method here does nothing or returns null, so
	 * callers override only the ones they need.
	 */
	public static abstract class BindListener {
		public void onBindTitle(String title) {

		}

		public void onBindIcon(String icon) {

		}

		public void onBindImage(String image, int width, int height) {

		}

		public void onBindBody(String body) {

		}

		public void onBindLogo(Bitmap logo) {

		}

		public List<View> onGetClickableViews() {
			return null;
		}

		public TextView onGetActionTextView() {
			return null;
		}

		public View onGetCloseButton() {
			return null;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		detached = true;
		if (currentAd != null) {
			currentAd.destroy();
			currentAd = null;
		}
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		detached = false;
	}

	public ESNativeAdView(Context context) {
		super(context);
	}

	public ESNativeAdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
