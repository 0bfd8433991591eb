/*
 * Wraps an SDK native express ad view as an ESExpressAdItem. Rendering, the title and the ad view
 * all come straight from that view, and destroy releases the SDK view before the base class
 * cleanup runs.
 */
package com.obvito.lib.ad.tencent;

import android.view.View;

import com.obvito.lib.ad.ESExpressAdItem;
import com.qq.e.ads.nativ.NativeExpressADView;

class TencentExpressAdItem extends ESExpressAdItem {
    final NativeExpressADView expressView;

    TencentExpressAdItem(ESTencentExpressAd ad, NativeExpressADView expressView) {
        super(ad);
        this.expressView = expressView;
    }

    @Override
    public void destroy() {
        expressView.destroy();
        super.destroy();
    }

    @Override
    public View getAdView() {
        return expressView;
    }

    @Override
    public String getTitle() {
        // The title is read from the data bound to the view each time, not from a stored copy.
        return expressView.getBoundData().getTitle();
    }

    @Override
    public void render() {
        expressView.render();
    }
}
