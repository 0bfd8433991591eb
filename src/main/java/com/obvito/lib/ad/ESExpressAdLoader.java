/*
 * Keeps one loader per placement name in a static registry, and each loader has a FIFO cache of
 * express items. When the cache has items, loadAd and preload answer from it in a posted Handler
 * task and then refill it; otherwise they load directly. getAd returns a cached item or null at
 * once, and while isAdFree is false it also starts a refill. Loading picks a vendor, removes it
 * from the weights and creates its ad. A vendor failure retries with the smaller map, while
 * success caches all returned items and hands out the first one.
 */
package com.obvito.lib.ad;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.obvito.lib.ad.internal.AdConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ESExpressAdLoader {
	/**
	 * Keyed by the id up to its first slash, so "a/b" and "a/c" share one loader; because idx must
	 * be > 0, an id that starts with "/" is kept whole.
	 */
	private static final HashMap<String, ESExpressAdLoader> loaders = new HashMap<>();
    private final List<ESExpressAdItem> cachedItems = new ArrayList<>();
    private Handler handler;
    private String placement;

	private ESExpressAdLoader(String name) {
		placement = name;
	}

	/**
	 * Expects a non-empty cache. With a null listener nothing is taken, which is how preloads and
	 * refills keep their items cached.
	 */
	private void deliverCachedItem(ViewGroup viewGroup, String currentPlacementId, ESExpressAdLoadListener listener) {
		if (listener == null) {
			return;
		}
		ESExpressAdItem expressAdItem = cachedItems.remove(0);
		expressAdItem.setPlacementId(currentPlacementId);
		if (viewGroup != null) {
			viewGroup.setVisibility(View.VISIBLE);
			viewGroup.removeAllViews();
			// The view is attached and the listener told before render runs.
			viewGroup.addView(expressAdItem.getAdView());
			listener.onLoaded(expressAdItem);
			expressAdItem.render();
		} else {
			listener.onLoaded(expressAdItem);
		}
	}

    private void loadExpressAd(Activity currentActivity, Map<String, Integer> vendorWeights, ViewGroup viewGroup, String currentPlacementId, ESExpressAdLoadListener listener) {
        // minCacheCount defaults to 0. The cache answers only when it holds at least one item and
        // at least that many; for example, with minCacheCount 3 and 2 cached items, a new vendor
        // load starts instead.
        int minCacheCount = AdConfig.getInteger(0, "placement", placement, "minCacheCount");
		if(cachedItems.size()>0 && cachedItems.size()>=minCacheCount) {
			deliverCachedItem(viewGroup, currentPlacementId, listener);
			return;
		}

        String vendor = ESAdObject.pickVendor(vendorWeights);
        // Removing the picked vendor means an adFailed retry draws only from vendors not yet
        // tried.
        vendorWeights.remove(vendor);
        ESExpressAd expressAd = (ESExpressAd) ESAdObject.createAd(currentActivity, "express", placement, vendor);
        // A null ad ends the request with onFailed; unlike adFailed, it does not move on to
        // another vendor.
        if (expressAd == null || !(expressAd instanceof ESExpressAd)) {
			if (listener != null) {
				listener.onFailed();
			}
            return;
        }
		expressAd.setAdListener(new ESAdListener() {
			@Override
			public void adClicked() {
			}

			@Override
			public void adClosed() {
			}

			@Override
			public void adFailed() {
                // Reuses the same map, which has already lost this vendor.
                loadExpressAd(currentActivity, vendorWeights, viewGroup, currentPlacementId, listener);
            }

			@Override
			public void adReceived() {
				List<ESExpressAdItem> adItems = expressAd.getAdItems();
				// Every returned item is cached; only the first goes out now, and the rest serve
				// later requests.
				cachedItems.addAll(adItems);
				deliverCachedItem(viewGroup, currentPlacementId, listener);
			}

			@Override
			public void adShown() {
			}
		});
		expressAd.load();
    }

    private ESExpressAdItem takeCachedItem(Activity currentActivity, ViewGroup viewGroup, String currentPlacementId) {
        ESExpressAdItem item = null;
		// When ads are off, nothing is taken, no refill starts and null is returned.
		if (!ESAdObject.isAdFree()) {
			if (!cachedItems.isEmpty()) {
                item = cachedItems.remove(0);
				item.setPlacementId(currentPlacementId);
                if (viewGroup != null) {
					viewGroup.setVisibility(View.VISIBLE);
					viewGroup.removeAllViews();
					viewGroup.addView(item.getAdView());
					item.render();
                }

            }
            // The refill runs whether or not an item was found; its null listener keeps the
            // fetched items in the cache.
            requestAdFromCache(currentActivity, viewGroup, currentPlacementId, null);
        }
		return item;
    }

	private void requestLoad(Activity currentActivity, ViewGroup viewGroup, String currentPlacementId, ESExpressAdLoadListener listener) {
		if (ESAdObject.isAdFree()) {
			if (listener != null) {
				listener.onFailed();
			}
			return;
		}

        if (cachedItems.size() > 0) {
            // Posting makes a cached answer arrive after loadAd returns, on the calling thread's
            // Looper.
            handler = new Handler();
            handler.post(new Runnable() {
                @Override
                public void run() {
					// getAd may empty the cache before this task runs; in that case this listener
					// falls back to a fresh load.
					if (cachedItems.isEmpty()) {
						requestAdFromCache(currentActivity, viewGroup, currentPlacementId, listener);
						return;
					}
					deliverCachedItem(viewGroup, currentPlacementId, listener);
                    requestAdFromCache(currentActivity, viewGroup, currentPlacementId, null);
                }
            });
            return;
        }
        requestAdFromCache(currentActivity, viewGroup, currentPlacementId, listener);
    }

	private void requestAdFromCache(Activity currentActivity, ViewGroup viewGroup, String currentPlacementId, ESExpressAdLoadListener listener) {
		Map<String, Integer> vendorWeights = ESAdObject.getVendorWeights(placement);
        loadExpressAd(currentActivity, vendorWeights, viewGroup, currentPlacementId, listener);
    }

	synchronized public static ESExpressAdLoader get(String id) {
		int idx = id.indexOf("/");
		if (idx > 0) {
			id = id.substring(0, idx);
		}

		ESExpressAdLoader loader = loaders.get(id);
		if (loader == null) {
			loader = new ESExpressAdLoader(id);
			loaders.put(id, loader);
		}
		return loader;
	}

	/**
	 * Cached items are destroyed and dropped from the cache; the loader stays registered.
	 */
	public void destroy() {
		for (ESExpressAdItem item : cachedItems) {
			item.destroy();
		}
		cachedItems.clear();
	}

	public void preload(Activity currentActivity) {
		// With a null listener, every path leaves the fetched items in the cache.
		requestLoad(currentActivity, null, "preload", null);
	}

	public ESExpressAdItem getAd(Activity currentActivity, String currentPlacementId) {
		return takeCachedItem(currentActivity, null, currentPlacementId);
    }

	public void loadAd(Activity currentActivity, String currentPlacementId, ESExpressAdLoadListener listener) {
		requestLoad(currentActivity, null, currentPlacementId, listener);
    }

	public ESExpressAdItem getAd(ViewGroup viewGroup, String currentPlacementId) {
		// The ViewGroup's context must be an Activity, or the cast throws ClassCastException.
		Activity currentActivity = (Activity) viewGroup.getContext();
		return takeCachedItem(currentActivity, viewGroup, currentPlacementId);
    }

	public void loadAd(ViewGroup viewGroup, String currentPlacementId, ESExpressAdLoadListener listener) {
		Activity currentActivity = (Activity) viewGroup.getContext();
		requestLoad(currentActivity, viewGroup, currentPlacementId, listener);
	}

	public interface ESExpressAdLoadListener {
		void onFailed();

		void onLoaded(ESExpressAdItem expressAdItem);
	}
}
