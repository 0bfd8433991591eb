/*
 * Shows a Baidu banner ad and maps the Baidu listener callbacks onto the shown, failed, clicked
 * and closed notifications of the base class. The constructor registers the app id with the Baidu
 * SDK. start then builds the AdView, attaches the listener and reports the request.
 */
package com.obvito.lib.ad.baidu;

import com.baidu.mobads.AdView;
import com.baidu.mobads.AdViewListener;
import com.obvito.lib.ad.ESBannerAd;
import com.obvito.lib.common.utils.ESLogger;
import com.obvito.lib.ui.activity.ESActivity;

import org.json.JSONObject;

public class ESBaiduBannerAd extends ESBannerAd {

    public ESBaiduBannerAd(ESActivity activity, String placementId) {
        super(activity, placementId, "baidu");
        AdView.setAppSid(activity, getAppId());
    }

    @Override
    public void start() {
        // bannerView is the field inherited from the base class, and start assigns a new AdView to
        // it each time it runs.
        bannerView = new AdView(activity, getPlacementId());
        AdView ad = (AdView) bannerView;
        ad.setListener(new AdViewListener() {

            // Both switching to a new creative and showing the ad count as shown, so notifyShown
            // can fire several times for one banner.
            @Override
            public void onAdSwitch() {
                notifyShown();
            }

            @Override
            public void onAdShow(JSONObject arg0) {
                ESLogger.debug("Baidu - onAdShow " + arg0);
                notifyShown();
            }

            @Override
            public void onAdReady(AdView arg0) {
                ESLogger.debug("Baidu - onAdReady ");
            }

            @Override
            public void onAdFailed(String arg0) {
                ESLogger.debug("Baidu - onAdFailed " + arg0);
                notifyFailed();
            }

            @Override
            public void onAdClick(JSONObject arg0) {
                ESLogger.debug("Baidu - onAdClick " + arg0);
                notifyClicked();
            }

            @Override
            public void onAdClose(JSONObject arg0) {
                ESLogger.debug("Baidu - onAdClose " + arg0);
                notifyClosed();
            }
        });
        // The request is reported once the view and listener are set up, whatever the later load
        // outcome.
        notifyRequested();
    }
}
