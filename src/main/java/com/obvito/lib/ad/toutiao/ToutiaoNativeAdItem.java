/*
 * Wraps one ad from the ad SDK as an ESNativeAdItem, backed by either a feed ad, whose title, text
 * and images the host lays out itself, or an express ad, which renders its own view. The getters
 * read from the feed ad and return empty, zero or null values for an express ad. Both bindAdView
 * overloads attach the ad to views: an express ad gets an interaction listener and a render call,
 * while a feed ad registers its clickable and action views with the SDK. Both paths forward clicks
 * and impressions to adClicked and adShown with the given ad id.
 */
package com.obvito.lib.ad.toutiao;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.bytedance.sdk.openadsdk.TTFeedAd;
import com.bytedance.sdk.openadsdk.TTImage;
import com.bytedance.sdk.openadsdk.TTNativeAd;
import com.bytedance.sdk.openadsdk.TTNativeExpressAd;
import com.obvito.lib.ad.ESNativeAd;
import com.obvito.lib.ad.ESNativeAdItem;
import com.obvito.lib.ad.ESNativeAdView;

import java.util.ArrayList;
import java.util.List;

public class ToutiaoNativeAdItem extends ESNativeAdItem {
    /**
     * Exactly one of feedAd and expressAd is non-null, depending on which constructor ran, and
     * every method branches on which one is set.
     */
    private final TTFeedAd feedAd;
    private final TTNativeExpressAd expressAd;

    ToutiaoNativeAdItem(ESNativeAd nativeAd, TTFeedAd feedAd) {
        super(nativeAd);
        this.feedAd = feedAd;
        this.expressAd = null;
    }

    public ToutiaoNativeAdItem(ESToutiaoNativeAd esAd, TTNativeExpressAd expressAd) {
        super(esAd);
        this.feedAd = null;
        this.expressAd = expressAd;
    }

    @Override
    public Bitmap getAdLogo() {
        return feedAd != null ? feedAd.getAdLogo() : null;
    }

    @Override
    public String getTitle() {
        return feedAd != null ? feedAd.getTitle() : "";
    }

    @Override
    public String getBody() {
        return feedAd != null ? feedAd.getDescription() : "";
    }

    @Override
    public int getImageWidth() {
        TTImage image = getCoverImage();
        return image == null ? 0 : image.getWidth();
    }

    @Override
    public int getImageHeight() {
        TTImage image = getCoverImage();
        return image == null ? 0 : image.getHeight();
    }

    @Override
    protected String getImageUrl() {
        TTImage image = getCoverImage();
        return image == null ? "" : image.getImageUrl();
    }

    /**
     * Uses the first image in the list and falls back to the icon when the list is empty, so an
     * icon-only ad still reports a size and URL; for example, an empty list with a 100x100 icon
     * makes getImageWidth return 100.
     */
    private TTImage getCoverImage() {
        if (feedAd == null) {
            return null;
        }

        List<TTImage> imageList = feedAd.getImageList();
        if (imageList.isEmpty()) {
            return feedAd.getIcon();
        } else {
            return imageList.get(0);
        }
    }

    @Override
    protected String getIconUrl() {
        return feedAd != null ? feedAd.getIcon().getImageUrl() : "";
    }

    /**
     * True only for feed ads, whose views the caller builds and fills itself.
     */
    @Override
    public boolean isCustom() {
        return feedAd != null;
    }

    @Override
    public void resume() {

    }

    @Override
    public String toString() {
        String ss = super.toString();
        if (feedAd != null) {
            ss += " - " + feedAd.getTitle();
        } else {
            ss += " - ExpressAd";
        }
        return ss;
    }

    @Override
    @Deprecated
    public View bindAdView(View view, final String adId, ESNativeAdItem.BindParam param) {
        // An express ad supplies its own finished view, so none of the wrapping or registration
        // below applies.
        if (expressAd != null) {
            return expressAd.getExpressAdView();
        }

        View returnView;
        Context context = view.getContext();
        // The caller's view is wrapped in a new FrameLayout, and that wrapper is what gets
        // returned.
        FrameLayout layout = new FrameLayout(context);
        layout.addView(view);
        returnView = layout;
        if (feedAd != null) {
            if (param.closeButton != null) {
                param.closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        adClosed(adId);
                    }
                });
            }

            // When the caller gives no clickable views, the whole ad view is added, so this
            // changes the list held in param.
            if (param.clickableViews.isEmpty()) {
                param.clickableViews.add(view);
            }
            // The cast means the bound view must be a ViewGroup. Both click callbacks count as a
            // click, and callbacks that carry a null ad are ignored.
            feedAd.registerViewForInteraction((ViewGroup) view, param.clickableViews, param.actionViews, new TTNativeAd.AdInteractionListener() {
                @Override
                public void onAdClicked(View view, TTNativeAd ad) {
                    if (ad != null) {
                        adClicked(adId);
                    }
                }

                @Override
                public void onAdCreativeClick(View view, TTNativeAd ad) {
                    if (ad != null) {
                        adClicked(adId);
                    }
                }

                @Override
                public void onAdShow(TTNativeAd ad) {
                    if (ad != null) {
                        adShown(adId);
                    }
                }
            });
            // The cast means the view's context must be an Activity.
            feedAd.setActivityForDownloadApp((Activity) context);
            updateAdAction(getActionButton(param));
        }
        return returnView;
    }

    @Override
    public void bindAdView(View view, final String adId, ESNativeAdView.BindListener listener, RenderListener renderListener) {
        // The base class binding runs first. The express and feed branches below then add the
        // SDK-specific wiring.
        super.bindAdView(view, adId, listener, renderListener);

        // For express ads, the finished view reaches renderListener only through onRenderSuccess.
        // The early return skips the wrapper and the synchronous finished call at the end of the
        // method.
        if (expressAd != null) {
            expressAd.setExpressInteractionListener(new TTNativeExpressAd.ExpressAdInteractionListener() {
                @Override
                public void onAdClicked(View view, int type) {
                    adClicked(adId);
                }

                @Override
                public void onAdShow(View view, int type) {
                    adShown(adId);
                }

                @Override
                public void onRenderFail(View view, String msg, int code) {
                }

                @Override
                public void onRenderSuccess(View view, float width, float height) {
                    if (renderListener != null) {
                        renderListener.finished(view);
                    }
                }
            });
            expressAd.render();
            return;
        }

        // The wrapper is built even when feedAd is null, and it is the view passed to
        // renderListener.
        View returnView;
        Context context = view.getContext();
        FrameLayout layout = new FrameLayout(context);
        layout.addView(view);
        returnView = layout;
        if (feedAd != null) {
            TextView actionTextView = null;
            if (listener != null) {
                listener.onBindTitle(feedAd.getTitle());
                listener.onBindBody(feedAd.getDescription());

                // The image is bound only when a cover image or icon exists. URLs are turned into
                // local paths through getCachePath before they reach the listener.
                TTImage coverImage = getCoverImage();
                if (coverImage != null) {
                    listener.onBindImage(getCachePath(coverImage.getImageUrl()), coverImage.getWidth(), coverImage.getHeight());
                }
                listener.onBindIcon(getCachePath(feedAd.getIcon().getImageUrl()));
                listener.onBindLogo(feedAd.getAdLogo());

                // The listener's action text view becomes the only action view. With no listener,
                // the ad is registered with no action views.
                actionTextView = listener.onGetActionTextView();
            }
            List<View> actionViews = new ArrayList<>();
            if (actionTextView != null) {
                actionViews.add(actionTextView);
            }

            // Clickable views come from the base class getClickableViews for this view and
            // listener.
            feedAd.registerViewForInteraction((ViewGroup) view, getClickableViews(view, listener), actionViews, new TTNativeAd.AdInteractionListener() {
                @Override
                public void onAdClicked(View view, TTNativeAd ad) {
                    if (ad != null) {
                        adClicked(adId);
                    }
                }

                @Override
                public void onAdCreativeClick(View view, TTNativeAd ad) {
                    if (ad != null) {
                        adClicked(adId);
                    }
                }

                @Override
                public void onAdShow(TTNativeAd ad) {
                    if (ad != null) {
                        adShown(adId);
                    }
                }
            });
            feedAd.setActivityForDownloadApp((Activity) context);

            updateAdAction(actionTextView);
        }

        // On the feed path, the wrapper is reported as finished right away, after registration,
        // with no asynchronous render step.
        if (renderListener != null) {
            renderListener.finished(returnView);
        }
    }
}
