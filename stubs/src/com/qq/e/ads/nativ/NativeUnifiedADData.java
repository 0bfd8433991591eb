// Stand-in for the Tencent GDT ad SDK (not served): loads nothing, reports no ad.
package com.qq.e.ads.nativ;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.widget.NativeAdContainer;

import java.util.List;

/** Never handed out by this stand-in (no ad is ever loaded). */
public interface NativeUnifiedADData {
    void setVideoMute(boolean mute);

    void bindAdToView(Context context, NativeAdContainer container, FrameLayout.LayoutParams logoParams, List<View> clickViews);

    void setNativeAdEventListener(NativeADEventListener listener);

    void bindMediaView(MediaView view, VideoOption option, NativeADMediaListener listener);

    void destroy();

    void resume();

    String getTitle();

    String getDesc();

    String getIconUrl();

    String getImgUrl();

    int getPictureWidth();

    int getPictureHeight();

    boolean isAppAd();

    int getAppStatus();

    int getProgress();

    int getAdPatternType();
}
