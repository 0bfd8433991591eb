/*
 * A banner container that tries vendors one at a time for a placement. loadAd reloads the weight
 * map and sizes the view to full width by 50 dp. loadNextAd then picks a vendor, removes it from
 * the map, creates its banner and attaches that banner's view hidden until adReceived. A failure
 * moves on to the next vendor. Once the map is empty, the listener hears adFailed and, if any
 * vendor ad was ever created, the whole round restarts five seconds later. Detaching cancels the
 * pending retry.
 */
package com.obvito.lib.ad;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.obvito.lib.ad.internal.Utils;

import java.util.Map;

public class ESBannerAdView extends RelativeLayout{
	private ESBannerAd currentAd;
	private Map<String, Integer> vendorWeights;
	private ESAdListener adListener;
	private String placementId;
	/**
	 * Becomes true once any vendor ad object is created and is never set back to false, so every
	 * later round keeps retrying.
	 */
	private boolean retryEnabled;
	private String subPlacement;
	private Runnable retryRunnable;

	public ESBannerAdView(Context context) {
		this(context, null);
	}

	private void onLoadFailed() {
		if(vendorWeights.size()>0){ //继续加载下一个广告商
			loadNextAd();
		}else{
			if(adListener!=null){
				adListener.adFailed();
			}

			if(retryEnabled){ //如果是真实广告失败，5秒后重新加载
				ESBannerAdView.this.postDelayed(retryRunnable = new Runnable() {
					@Override
					public void run() {
						vendorWeights = ESAdObject.getVendorWeights(placementId);
						loadNextAd();
					}
				}, 5000L);
			}
		}
	}

	public ESBannerAdView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public ESBannerAdView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	public static int getBannerHeight() {
		return Utils.dip2px(ESAdManager.getContext(), 50);
	}

	private void loadNextAd() {
		// With no vendors at all, the banner just hides itself; the listener is not told.
		if (vendorWeights.isEmpty()) {
			setVisibility(GONE);
			return;
		}
		// The previous vendor's ad is destroyed before the next one is created.
		ESAdObject oldAd = currentAd;
		if (oldAd != null) {
			oldAd.destroy();
		}
		String vendor = ESAdObject.pickVendor(vendorWeights);
		vendorWeights.remove(vendor);
		currentAd = (ESBannerAd) ESAdObject.createAd((Activity) getContext(), "banner", placementId, vendor);
		if (currentAd == null) {
			onLoadFailed();
			return;
		}
		retryEnabled = true; //如果是真实广告失败，5秒后重新加载
		currentAd.setSubPlacement(subPlacement);
		currentAd.setAdListener(new ESAdListener() {
			@Override
			public void adReceived() {
				setVisibility(VISIBLE);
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
				// The failed vendor's view is removed before falling back to the next vendor.
				removeView(currentAd.getAdView());
				onLoadFailed();
			}

			@Override
			public void adClosed() {
				if (adListener != null) {
					adListener.adClosed();
				}
			}

			@Override
			public void adClicked() {
				if (adListener != null) {
					adListener.adClicked();
				}
			}
		});
		currentAd.load();

		// The view is added while hidden; adReceived makes the whole banner visible.
		if (currentAd.getAdView() != null) {
			ViewGroup view = currentAd.getAdView();
			LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			params.addRule(CENTER_HORIZONTAL);
			params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			addView(view, params);
			setVisibility(GONE);
		}
	}

	public void loadAd(String adPlacement, String adSubPlacement, ESAdListener listener) {
		placementId = adPlacement;
		subPlacement = adSubPlacement;
		vendorWeights = ESAdObject.getVendorWeights(placementId);
		adListener = listener;

		// getLayoutParams must be non-null, so the view needs layout params from a parent before
		// loadAd is called.
		ViewGroup.LayoutParams params = getLayoutParams();
		params.width = LayoutParams.MATCH_PARENT;
		params.height = getBannerHeight();
		setLayoutParams(params);

		loadNextAd();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Detaching cancels a pending retry and destroys the current vendor ad.
		removeCallbacks(retryRunnable);
		if(currentAd!=null){
			currentAd.destroy();
		}
	}

}
