/*
 * PictureItem wrapping a native ad item; both full and thumbnail sizes come from the ad's image
 * size, and stay 0 when the ad is null.
 */
package com.obvito.pics.data;

import com.obvito.lib.ad.ESNativeAdItem;

public class NativeAdPicture extends PictureItem {
    public final ESNativeAdItem adItem;

    public NativeAdPicture(ESNativeAdItem ad) {
        this.adItem = ad;
        if (null != ad) {
            width = thumbWidth = adItem.getImageWidth();
            height = thumbHeight = adItem.getImageHeight();
        }
    }
}
