// Stand-in for the Tencent GDT ad SDK (not served): loads nothing, reports no ad.
package com.qq.e.ads.splash;

import com.qq.e.comm.util.AdError;

public interface SplashADListener {
    void onADDismissed();

    void onNoAD(AdError error);

    void onADPresent();

    void onADClicked();

    void onADLoaded(long expireTimestamp);

    void onADExposure();

    void onADTick(long millisUntilFinished);
}
