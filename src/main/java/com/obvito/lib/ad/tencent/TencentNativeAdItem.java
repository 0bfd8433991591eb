/*
 * Adapts one unified native ad data object from the SDK to ESNativeAdItem. Binding wraps the
 * caller's view in an SDK container and registers clickable views with the ad data. It also
 * forwards exposure and click events to adShown and adClicked for the given placement. When an
 * action TextView is supplied, updateAdAction relabels it once at bind time and again on every SDK
 * status change. Video-type ads swap the caller's view for a media view with playback options, and
 * the getters and destroy delegate to the wrapped data.
 */
package com.obvito.lib.ad.tencent;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.obvito.lib.ad.ESNativeAd;
import com.obvito.lib.ad.ESNativeAdItem;
import com.obvito.lib.ad.ESNativeAdView;
import com.qq.e.ads.cfg.VideoOption;
import com.qq.e.ads.nativ.MediaView;
import com.qq.e.ads.nativ.NativeADEventListener;
import com.qq.e.ads.nativ.NativeADMediaListener;
import com.qq.e.ads.nativ.NativeUnifiedADData;
import com.qq.e.ads.nativ.widget.NativeAdContainer;
import com.qq.e.comm.util.AdError;

class TencentNativeAdItem extends ESNativeAdItem {
    private final NativeUnifiedADData unifiedAd;


    TencentNativeAdItem(ESNativeAd ad, NativeUnifiedADData unifiedData) {
        super(ad);
        this.unifiedAd = unifiedData;
    }

    /**
     * Older binding that takes its views from BindParam and returns the container, which the
     * caller must attach in place of the original view.
     */
    @Deprecated
    @Override
    public View bindAdView(View adView, String adPlace, BindParam params) {
        final Context context = adView.getContext();
        // The SDK binds ads to a NativeAdContainer, so the supplied view is nested inside one.
        NativeAdContainer container = new NativeAdContainer(context);
        container.addView(adView);
        final TextView tvAction = getActionButton(params);
        // The close button is optional; when present, a tap reports the ad closed for this
        // placement.
        if (params.closeButton != null) {
            params.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adClosed(adPlace);
                }
            });
        }
        // With no clickable views supplied, the whole ad view becomes clickable, and it is added
        // to the caller's own list in place.
        if (params.clickableViews.isEmpty()) {
            params.clickableViews.add(adView);
        }
        this.unifiedAd.bindAdToView(context, container, null, params.clickableViews);
        this.unifiedAd.setNativeAdEventListener(new NativeADEventListener() {
            @Override
            public void onADExposed() {
                adShown(adPlace);
            }

            @Override
            public void onADClicked() {
                adClicked(adPlace);
            }

            @Override
            public void onADError(AdError adError) {
            }

            @Override
            public void onADStatusChanged() {
                updateAdAction(tvAction);
            }
        });
        // Sets the initial label now, since onADStatusChanged only fires on later changes.
        updateAdAction(tvAction);
        return container;
    }

    @Override
    public void destroy() {
        this.unifiedAd.destroy();
        super.destroy();
    }

    @Override
    public String getBody() {
        return this.unifiedAd.getDesc();
    }

    @Override
    protected String getIconUrl() {
        return this.unifiedAd.getIconUrl();
    }

    @Override
    public int getImageHeight() {
        return this.unifiedAd.getPictureHeight();
    }

    @Override
    protected String getImageUrl() {
        return this.unifiedAd.getImgUrl();
    }

    @Override
    public int getImageWidth() {
        return this.unifiedAd.getPictureWidth();
    }

    @Override
    public String getTitle() {
        return this.unifiedAd.getTitle();
    }

    @Override
    public boolean isCustom() {
        return true;
    }

    @Override
    public void resume() {
        this.unifiedAd.resume();
    }

    @Override
    public String toString() {
        return super.toString() + " - " + this.unifiedAd.getTitle();
    }

    /**
     * A null TextView is ignored. Non-app ads always read 浏览. App ads map the SDK app status to a
     * label; for example, status 4 shows the download progress as "37%". Any status other than 0,
     * 1, 2, 4, 8 or 16 falls back to 浏览.
     */
    @Override
    protected void updateAdAction(TextView tvAction) {
        if (tvAction == null) {
            return;
        }
        if (!unifiedAd.isAppAd()) {
            tvAction.setText("浏览");
            return;
        }
        int status = unifiedAd.getAppStatus();
        switch (status) {
            case 0:
                tvAction.setText("下载");
                break;
            case 1:
                tvAction.setText("启动");
                break;
            case 2:
                tvAction.setText("更新");
                break;
            case 4:
                tvAction.setText(unifiedAd.getProgress() + "%");
                break;
            case 8:
                tvAction.setText("安装");
                break;
            case 16:
                tvAction.setText("重试");
                break;
            default:
                tvAction.setText("浏览");
                break;
        }
    }

    @Override
    public void bindAdView(View adView, String adPlace, ESNativeAdView.BindListener listener, RenderListener renderListener) {
        // The base call runs before the container is built. The binding then pushes the title,
        // body, cached image and icon to the listener and asks it for the action view, and the
        // container goes back through renderListener instead of a return value.
        super.bindAdView(adView, adPlace, listener, renderListener);

        final Context context = adView.getContext();
        NativeAdContainer container = new NativeAdContainer(context);

        final TextView tvAction;
        // For video-type ads the caller's view is dropped and a fresh MediaView goes into the
        // container. The later cast in bindMediaView holds because both checks test the same type.
        if (TextUtils.equals(nativeAd.getType(), "video")) {
            adView = new MediaView(context);
        }
        container.addView(adView);
        if (listener != null) {
            listener.onBindTitle(this.unifiedAd.getTitle());
            listener.onBindBody(this.unifiedAd.getDesc());
            // Image and icon are passed as paths from getCachePath; the picture's width and height
            // go with the image.
            listener.onBindImage(getCachePath(this.unifiedAd.getImgUrl()), this.unifiedAd.getPictureWidth(), this.unifiedAd.getPictureHeight());
            listener.onBindIcon(getCachePath(this.unifiedAd.getIconUrl()));
        }
        // Without a listener there is no action view, so every updateAdAction call returns at
        // once.
        if (listener != null) {
            tvAction = listener.onGetActionTextView();
        } else {
            tvAction = null;
        }
        // Clickable views come from getClickableViews, using the ad view that may have just been
        // replaced by the MediaView.
        this.unifiedAd.bindAdToView(context, container, null, getClickableViews(adView, listener));
        this.unifiedAd.setNativeAdEventListener(new NativeADEventListener() {
            @Override
            public void onADExposed() {
                adShown(adPlace);
            }

            @Override
            public void onADClicked() {
                adClicked(adPlace);
            }

            @Override
            public void onADError(AdError adError) {
                String msg = "adError - " + adError.getErrorCode() + ":" + adError.getErrorMsg();
            }

            @Override
            public void onADStatusChanged() {
                updateAdAction(tvAction);
            }
        });

        // pattern type 2 is a video ad
        if (TextUtils.equals(nativeAd.getType(), "video") && unifiedAd.getAdPatternType() == 2) {
            // Autoplay is muted. Every media listener callback is empty, so playback events are
            // not reported anywhere.
            unifiedAd.bindMediaView((MediaView) adView,new VideoOption.Builder()
                    .setAutoPlayMuted(true)
                    .setAutoPlayPolicy(1)
                    .build(), new NativeADMediaListener() {

                @Override
                public void onVideoInit() {
                }

                @Override
                public void onVideoLoading() {
                }

                @Override
                public void onVideoReady() {
                }

                @Override
                public void onVideoStart() {
                }

                @Override
                public void onVideoPause() {
                }

                @Override
                public void onVideoResume() {
                }

                @Override
                public void onVideoLoaded(int videoDuration) {
                }

                @Override
                public void onVideoError(AdError error) {
                }

                @Override
                public void onVideoStop() {
                }

                @Override
                public void onVideoClicked() {
                }

                @Override
                public void onVideoCompleted() {
                }
            });

        }

        // The label is set once now and is then refreshed by onADStatusChanged.
        updateAdAction(tvAction);

        // The container is the view to attach, since this overload returns nothing.
        if (renderListener != null) {
            renderListener.finished(container);
        }
    }

}
