/*
 * Tracks one custom native item's icon and image download for a CustomAdListener. A success caches
 * the item, and the batch's first success also delivers from the loader's cache to the waiting
 * listener. Success and failure both count toward the batch. When the last item finishes, a batch
 * with any success starts a refill, and a batch with none moves on to the next vendor.
 */
package com.obvito.lib.ad;

import com.obvito.lib.common.connection.ESConnection;

import java.util.List;

class ImageDownloadListener implements ESConnection.ConnectionListener {
    final CustomAdListener customListener;
    final ESNativeAdItem item;
    final List items;
    ImageDownloadListener(CustomAdListener listener, ESNativeAdItem item, List items) {
        this.customListener = listener;
        this.item = item;
        this.items = items;
    }

    private void checkAllLoaded() {
        customListener.completedCount++;
        if(customListener.completedCount==items.size()){
            if(customListener.loaded){
                customListener.loader.requestAd(customListener.activity, null);
            }else{
                customListener.adFailed();
            }
        }
    }

    @Override
    public void onConnectionFailed(int status, boolean isCancel, Exception err) {
        checkAllLoaded();
    }

    @Override
    public void onConnectionSuccess(byte[] bytes) {
        customListener.loader.cachedItems.add(item);
        if(!customListener.loaded){
            customListener.loaded = true;
            customListener.loader.deliverCachedAd(customListener.listener);
        }
        checkAllLoaded();
    }
}
