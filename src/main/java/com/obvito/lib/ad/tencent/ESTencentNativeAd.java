/*
 * Requests up to loadCount native ad data objects from the vendor SDK. Each video is muted and
 * each object is wrapped in a TencentNativeAdItem stored in adItems. The batch size, or a failure,
 * is then reported with a null sub-placement. Each load builds a new NativeUnifiedAD, and earlier
 * items are cleared only when new results arrive.
 */
package com.obvito.lib.ad.tencent;

import android.app.Activity;

import com.obvito.lib.ad.ESNativeAd;
import com.qq.e.ads.nativ.NativeADUnifiedListener;
import com.qq.e.ads.nativ.NativeUnifiedAD;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.comm.util.AdError;

import java.util.List;

public class ESTencentNativeAd extends ESNativeAd
{
    private NativeUnifiedAD nativeAd;

    public ESTencentNativeAd(Activity activity, String placeId)
    {
        super(activity, placeId);
    }

    @Override
    public void load()
    {
        nativeAd = new NativeUnifiedAD(activity, getVendorAppId(), getPlaceId(), new NativeADUnifiedListener()
        {
            @Override
            public void onADLoaded(List<NativeUnifiedADData> list)
            {
                adItems.clear();
                for (NativeUnifiedADData data : list)
                {
                    data.setVideoMute(true);
                    TencentNativeAdItem item = new TencentNativeAdItem(ESTencentNativeAd.this, data);
                    adItems.add(item);
                }
                adReceived(null, list.size());
            }

            @Override
            public void onNoAD(AdError adError)
            {
                adFailed(null);
            }
        });
        // Both video settings are applied before loadData so that they cover this request.
        nativeAd.setVideoPlayPolicy(1);
        nativeAd.setVideoADContainerRender(1);
        nativeAd.loadData(loadCount);
        adRequested(null);
    }
}
