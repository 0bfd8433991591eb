// Stand-in for the Baidu Mobads ad SDK (not served): loads nothing, reports no ad.
package com.baidu.mobads;

import org.json.JSONObject;

public interface AdViewListener {
    void onAdSwitch();

    void onAdShow(JSONObject info);

    void onAdReady(AdView adView);

    void onAdFailed(String reason);

    void onAdClick(JSONObject info);

    void onAdClose(JSONObject info);
}
