/*
 * Requests up to loadCount express ads from the vendor SDK and wraps each returned view in a
 * TencentExpressAdItem kept in the inherited adItems list. Later per-view callbacks are matched
 * back to their item by view identity, so exposure, click and close reports land on the right
 * item. Batch-level results go to adReceived and adFailed with a null sub-placement. Each load
 * builds a new NativeExpressAD with its own listener.
 */
package com.obvito.lib.ad.tencent;

import android.app.Activity;

import com.obvito.lib.ad.ESExpressAd;
import com.obvito.lib.ad.ESExpressAdItem;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.ADSize;
import com.qq.e.ads.nativ.NativeExpressAD;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.qq.e.comm.util.AdError;

import java.util.List;

public class ESTencentExpressAd extends ESExpressAd
{
    private NativeExpressAD expressAD;
    /**
     * Full width, with the height left to the SDK; load passes this size on every request.
     */
    private ADSize adSize = new ADSize(ADSize.FULL_WIDTH, ADSize.AUTO_HEIGHT);

    public ESTencentExpressAd(Activity activity, String placeId)
    {
        super(activity, placeId);
    }

    @Override
    public void load()
    {
        expressAD = new NativeExpressAD(activity, adSize, getVendorAppId(), getPlaceId(), new NativeExpressAD.NativeExpressADListener()
        {
            // A linear scan by reference equality. The cast holds for items added in onADLoaded. A
            // view from an earlier batch, whose item has since been cleared, gives null, and the
            // callers then skip the report.
            private ESExpressAdItem findItem(NativeExpressADView adView)
            {
                for (Object expressAdItem : adItems)
                {
                    TencentExpressAdItem item = (TencentExpressAdItem) expressAdItem;
                    if (item.expressView == adView)
                    {
                        return item;
                    }
                }
                return null;
            }

            @Override
            public void onADLoaded(List<NativeExpressADView> list)
            {
                // Each batch replaces the earlier items, so views from a previous load no longer
                // find an item.
                adItems.clear();
                for (NativeExpressADView view : list)
                {
                    TencentExpressAdItem item = new TencentExpressAdItem(ESTencentExpressAd.this, view);
                    adItems.add(item);
                }
                // Reports whatever count the SDK returned, not loadCount.
                adReceived(null, list.size());
            }

            @Override
            public void onRenderSuccess(NativeExpressADView nativeExpressADView)
            {

            }

            @Override
            public void onRenderFail(NativeExpressADView nativeExpressADView)
            {

            }

            @Override
            public void onADExposure(NativeExpressADView nativeExpressADView)
            {
                ESExpressAdItem item = findItem(nativeExpressADView);
                if (item != null)
                {
                    item.adShown();
                }
            }

            @Override
            public void onADClicked(NativeExpressADView nativeExpressADView)
            {
                ESExpressAdItem item = findItem(nativeExpressADView);
                if (item != null)
                {
                    item.adClicked();
                }
            }

            @Override
            public void onADClosed(NativeExpressADView nativeExpressADView)
            {
                ESExpressAdItem item = findItem(nativeExpressADView);
                if (item != null)
                {
                    item.adClosed();
                }
            }

            @Override
            public void onADLeftApplication(NativeExpressADView nativeExpressADView)
            {

            }

            @Override
            public void onNoAD(AdError adError)
            {
                adFailed(null);
            }

            @Override
            public void onADOpenOverlay(NativeExpressADView nativeExpressADView)
            {

            }

            @Override
            public void onADCloseOverlay(NativeExpressADView nativeExpressADView)
            {

            }
        });
        // Video ads are set to autoplay muted, and the option is applied before loadAD so this
        // request uses it.
        VideoOption option = new VideoOption.Builder().setAutoPlayPolicy(0).setAutoPlayMuted(true).build();
        expressAD.setVideoOption(option);
        expressAD.loadAD(loadCount);
        // Reported after loadAD is issued, with a null sub-placement like the other batch-level
        // reports.
        adRequested(null);
    }
}
