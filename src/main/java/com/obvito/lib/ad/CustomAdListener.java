/*
 * Feeds one vendor native ad's result back into its ESNativeAdLoader. Non-custom items go straight
 * into the loader's cache; the first cached item goes to the caller, and a fresh request refills
 * the cache. Custom items first have their icon and image downloaded, with one
 * ImageDownloadListener per item sharing loaded and completedCount here. On failure, the loader
 * retries with the vendors still left in the weights.
 */
package com.obvito.lib.ad;

import android.app.Activity;

import com.obvito.lib.common.connection.ESFilesConnection;

import java.util.List;
import java.util.Map;

class CustomAdListener implements ESAdListener {
    /**
     * Counts items whose downloads have finished, whether they succeeded or failed;
     * ImageDownloadListener compares it to the item count.
     */
    int completedCount;
    final Activity activity;
    final Map vendorWeights;
    final ESNativeAd nativeAd;
    final ESNativeAdLoader loader;
    /**
     * Set by the first successful download, so the caller is answered only once per batch.
     */
    boolean loaded;
    final ESNativeAdLoader.ESNativeAdLoadListener listener;
    CustomAdListener(ESNativeAdLoader loader, ESNativeAd nativeAd, ESNativeAdLoader.ESNativeAdLoadListener listener, Activity activity, Map vendorWeights) {
        this.loader = loader;
        this.nativeAd = nativeAd;
        this.listener = listener;
        this.activity = activity;
        this.vendorWeights = vendorWeights;

        this.loaded = false;
        this.completedCount = 0;
    }

    @Override
    public void adReceived() {
        List<ESNativeAdItem> adItems = nativeAd.getAdItems();
        if (nativeAd.isCustom()) {
            for (ESNativeAdItem nativeAdItem : adItems) {
                ESFilesConnection fileCon = new ESFilesConnection(new String[]{nativeAdItem.getIconUrl(), nativeAdItem.getImageUrl()});
                fileCon.start(new ImageDownloadListener(this, nativeAdItem, adItems));
            }
        }else{
            loader.cachedItems.addAll(adItems);
            loader.deliverCachedAd(listener);
            // The null listener means this request only refills the cache.
            loader.requestAd(activity, null);
        }
    }

    @Override
    public void adFailed() {
        loader.fetchAd(activity, vendorWeights, listener);
    }

    @Override
    public void adShown() {
    }

	@Override
	public void adClicked() {
	}

	@Override
	public void adClosed() {
	}

}
