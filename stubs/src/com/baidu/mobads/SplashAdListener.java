// Stand-in for the Baidu Mobads ad SDK (not served): loads nothing, reports no ad.
package com.baidu.mobads;

public interface SplashAdListener {
    void onAdPresent();

    void onAdFailed(String reason);

    void onAdDismissed();

    void onAdClick();
}
