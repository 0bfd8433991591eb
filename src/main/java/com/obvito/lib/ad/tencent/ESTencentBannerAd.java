/*
 * Loads a vendor banner into a new FrameLayout that becomes adView. SDK listener callbacks are
 * turned into the base class's received, shown, clicked, closed and failed reports for
 * subPlacement. load replaces any earlier banner view, and destroy releases the current one before
 * running the base cleanup.
 */
package com.obvito.lib.ad.tencent;

import android.app.Activity;
import android.graphics.Point;
import android.widget.FrameLayout;

import com.obvito.lib.ad.ESBannerAd;
import com.qq.e.ads.banner2.UnifiedBannerADListener;
import com.qq.e.ads.banner2.UnifiedBannerView;
import com.qq.e.comm.util.AdError;

public class ESTencentBannerAd extends ESBannerAd
{
    private UnifiedBannerView bannerView;

    public ESTencentBannerAd(Activity activity, String placeId)
    {
        super(activity, placeId);
    }

    /**
     * Uses the full display width and a 6.4:1 width-to-height ratio. For example, a
     * 1080-pixel-wide display gives 1080 / 6.4 = 168.75, which rounds to 169 pixels high.
     */
    private FrameLayout.LayoutParams createLayoutParams()
    {
        // 手动限制广告的大小
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);
        int width = size.x;
        int height = Math.round(width / 6.4f);

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);

        return lp;
    }

    @Override
    public void destroy()
    {
        if (bannerView != null)
        {
            bannerView.destroy();
            // Cleared so a later load or destroy does not destroy the same view a second time.
            bannerView = null;
        }
        super.destroy();
    }

    @Override
    public void load()
    {
        // The previous view is destroyed before a new one is built, and the previous adView
        // container is replaced rather than reused.
        if (bannerView != null)
        {
            bannerView.destroy();
        }
        adView = new FrameLayout(activity);
        bannerView = new UnifiedBannerView(activity, getVendorAppId(), getPlaceId(), new UnifiedBannerADListener()
        {
            @Override
            public void onADReceive()
            {
                // A banner callback always reports exactly one ad.
                adReceived(subPlacement, 1);
            }

            @Override
            public void onADExposure()
            {
                adShown(subPlacement);
            }

            @Override
            public void onADClosed()
            {
                adClosed(subPlacement);
            }

            @Override
            public void onADClicked()
            {
                adClicked(subPlacement);
            }

            @Override
            public void onADLeftApplication()
            {

            }

            @Override
            public void onNoAD(AdError adError)
            {
                adFailed(subPlacement);
            }

            @Override
            public void onADOpenOverlay()
            {

            }

            @Override
            public void onADCloseOverlay()
            {

            }
        });

        bannerView.setRefresh(30);
        adView.addView(bannerView, createLayoutParams());
        // Loading starts only after the view is placed in adView at the computed size, and
        // adRequested is reported after the request is issued.
        bannerView.loadAD();
        adRequested(subPlacement);
    }
}
