/*
 * Keeps one loader per placement (the id up to its first slash) in a static registry, each with a
 * FIFO cache of native items. loadAd answers from the cache in a posted task and then refills it,
 * or fetches directly. While the placement is enabled, getAd returns a cached item or null and
 * always starts a refill. fetchAd walks the vendor weights one vendor at a time, skipping vendors
 * whose ad cannot be created. It installs a CustomAdListener, which caches results and calls back
 * into deliverCachedAd, requestAd and fetchAd.
 */
package com.obvito.lib.ad;

import android.app.Activity;
import android.os.Handler;

import com.obvito.lib.ad.internal.AdConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

//原生广告加载器
public class ESNativeAdLoader {
	private static final HashMap<String, ESNativeAdLoader> loaders = new HashMap<>();
    /**
     * Package-visible because CustomAdListener and ImageDownloadListener add to it directly.
     */
    final List<ESNativeAdItem> cachedItems = new ArrayList<>();
	/**
	 * Passed to each native ad before it loads; 0 makes the ad fall back to the screen width and a
	 * 16:9 height.
	 */
	private int imageWidth, imageHeight;
    private String placement;

    private ESNativeAdLoader(String name) {
        placement = name;
    }

    /**
     * Starts a fresh round with a new weight map from config.
     */
    final void requestAd(Activity activity, ESNativeAdLoadListener listener) {
        Map<String, Integer> vendorWeights = ESAdObject.getVendorWeights(placement);
        fetchAd(activity, vendorWeights, listener);
    }

    /**
     * A null listener (a preload or refill) leaves the cache untouched; an empty cache reports
     * onFailed.
     */
    final void deliverCachedAd(ESNativeAdLoadListener listener) {
        if (listener == null) {
            return;
        }

        if (cachedItems.isEmpty()) {
            listener.onFailed();
        } else {
            ESNativeAdItem adItem = cachedItems.remove(0);
            listener.onLoaded(adItem);
        }
    }

    final void fetchAd(Activity activity, Map<String, Integer> vendorWeights, ESNativeAdLoadListener listener) {
		int cacheSize = AdConfig.getInteger(0, "placement", placement, "cacheSize");
        // cacheSize defaults to 0. For example, with cacheSize 2 and one cached item, this request
        // fetches from a vendor instead of delivering now.
        if (cachedItems.size() > 0 && cachedItems.size()>=cacheSize) {
            deliverCachedAd(listener);
            return;
        }

        if (vendorWeights.isEmpty()) {
            if (listener != null) {
                listener.onFailed();
            }
            return;
        }

        String vendor = ESAdObject.pickVendor(vendorWeights);
        vendorWeights.remove(vendor);
		ESNativeAd nativeAd = (ESNativeAd) ESAdObject.createAd(activity, "native", placement, vendor);
        if (nativeAd == null || !(nativeAd instanceof ESNativeAd)) {
            // A vendor whose ad cannot be created is skipped by recursing with the reduced map.
            fetchAd(activity, vendorWeights, listener);
            return;
        }

        nativeAd.setImageSize(imageWidth, imageHeight);
		// The listener shares this same vendorWeights map, so its adFailed retry continues with
		// the vendors still left.
		nativeAd.setAdListener(new CustomAdListener(this, nativeAd, listener, activity, vendorWeights));
        nativeAd.load();
    }
	
	public static synchronized ESNativeAdLoader get(String placementId) {
		int idx = placementId.indexOf("/");
		if (idx > 0) {
			placementId = placementId.substring(0, idx);
		}
		
		ESNativeAdLoader loader = loaders.get(placementId);
        if (loader == null) {
            loader = new ESNativeAdLoader(placementId);
			loaders.put(placementId, loader);
		}
		return loader;
	}

	public void setImageSize(int w, int h) {
		imageWidth = w;
		imageHeight = h;
	}
	
	public void destroy(){
        for(ESNativeAdItem item: cachedItems){
            item.destroy();
        }
        cachedItems.clear();
	}
	
    public ESNativeAdItem getAd(Activity activity) {
        ESNativeAdItem item = null;

		// If the placement is disabled, nothing is taken or fetched and null is returned.
		if (ESAdObject.isAdEnable(placement)) {
            if (!cachedItems.isEmpty()) {
                item = cachedItems.remove(0);
            }
            requestAd(activity, null);
        }

        return item;
	}

    public void loadAd(Activity activity, ESNativeAdLoadListener listener) {
		if (!ESAdObject.isAdEnable(placement)) {
            if (listener != null) {
                listener.onFailed();
            }
            return;
        }

        if (cachedItems.size() > 0) {
            // Posting makes the cached answer arrive after loadAd returns. If getAd empties the
            // cache first, deliverCachedAd reports onFailed.
            Handler handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    deliverCachedAd(listener);
                    requestAd(activity, null);
                }
            });
            return;
        }
        requestAd(activity, listener);
    }
	
	public void preload(Activity activity){
        // The null listener means fetched items only fill the cache.
        loadAd(activity, null);
    }

    public void returnToCache(ESNativeAdItem item) {
        // The item is appended at the end, so it goes out after the items already cached.
        cachedItems.add(item);
    }

	public interface ESNativeAdLoadListener {
		void onFailed();
		
		void onLoaded(ESNativeAdItem nativeAdItem);
	}
}
