/*
 * One native ad unit. Its click, close and show events first report to the owning ESNativeAd with
 * the caller's placement id. They then notify listeners over a copy of the list, so a listener can
 * unregister during a callback. A show is reported at most once per item. bindAdView wires an
 * optional close button to the close event, and getClickableViews falls back to the whole ad view
 * when the caller supplies no views. Icon and image paths come from the subclass's URLs through
 * FileUtils.getCachePath.
 */
package com.obvito.lib.ad;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import com.obvito.lib.ad.internal.FileUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class ESNativeAdItem {
    private final List<ESNativeAdItemListener> listeners = new ArrayList<>();
    /**
     * Guards adShown and is never reset, not even by destroy.
     */
    private boolean shown = false;
    protected final ESNativeAd nativeAd;

    protected ESNativeAdItem(ESNativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }

    /**
     * The clicked view is ignored; the close runs through the same adClosed path as every other
     * close.
     */
    private void onCloseClicked(String placementId, View v) {
        adClosed(placementId);
    }

    protected void adClicked(String placementId) {
        nativeAd.adClicked(placementId);
        ArrayList<ESNativeAdItemListener> copied = new ArrayList<>(listeners);
        for (ESNativeAdItemListener listener : copied) {
            listener.adClicked();
        }
    }

    protected void adClosed(String placementId) {
        nativeAd.adClosed(placementId);
        ArrayList<ESNativeAdItemListener> copied = new ArrayList<>(listeners);
        for (ESNativeAdItemListener listener : copied) {
            listener.adClosed();
        }
    }

    protected void adShown(String placementId) {
        // Show callbacks after the first are dropped, so the ESNativeAd and the listeners hear
        // adShown once per item.
        if (shown) return;
        shown = true;

        nativeAd.adShown(placementId);
        ArrayList<ESNativeAdItemListener> copied = new ArrayList<>(listeners);
        for (ESNativeAdItemListener listener : copied) {
            listener.adShown();
        }
    }

    public void addListener(ESNativeAdItemListener listener) {
        listeners.add(listener);
    }

    /**
     * Here only the close button is wired, and only when the bind listener returns a non-null one.
     */
    public void bindAdView(View adView, String placementId, ESNativeAdView.BindListener listener, RenderListener callback) {
        if(listener!=null){
            View closeButton = listener.onGetCloseButton();
            if(closeButton!=null){
                closeButton.setOnClickListener(v->onCloseClicked(placementId, v));
            }
        }
    }

    @Deprecated
    public abstract View bindAdView(View adView, String str, BindParam param);

    public void destroy() {
        listeners.clear();
    }

    public abstract String getBody();

	/**
	 * 获取按钮
	 */
	@Deprecated
    protected TextView getActionButton(BindParam param) {
		// param must be non-null. The first action view is returned only if it is a TextView;
		// otherwise the result is null.
		if (!param.actionViews.isEmpty()) {
			View view = param.actionViews.get(0);
			if (view instanceof TextView) {
				return (TextView) view;
			}
		}
		return null;
	}

    public Bitmap getAdLogo() {
        return null;
    }

    public abstract int getImageWidth();

    public abstract int getImageHeight();

    protected abstract String getIconUrl();

    protected abstract String getImageUrl();

    protected String getCachePath(String url) {
        return FileUtils.getCachePath(url);
    }

    public final String getIconPath() {
        // These paths are final, so every subclass maps its URLs to paths the same way.
        return FileUtils.getCachePath(getIconUrl());
    }

    public final String getImagePath() {
        return FileUtils.getCachePath(getImageUrl());
    }

    protected List<View> getClickableViews(View adView, ESNativeAdView.BindListener bindListener) {
        List<View> clickableViews = null;
        if (bindListener != null) {
            clickableViews = bindListener.onGetClickableViews();
        }
        // A null list becomes a new one. Any empty list, including one the listener returned, gets
        // adView added, so there is always at least one click target.
        if (clickableViews == null) {
            clickableViews = new ArrayList<>();
        }
        if (clickableViews.isEmpty()) {
            clickableViews.add(adView);
        }
        return clickableViews;
    }

    public abstract String getTitle();

    public abstract boolean isCustom();

    public void removeListener(ESNativeAdItemListener listener) {
        listeners.remove(listener);
    }

    public abstract void resume();

    /**
     * Does nothing in the base class.
     */
    protected void updateAdAction(TextView tvAction) { }

    @Deprecated
    public static class BindParam{
        public final List<View> actionViews = new ArrayList<>();
        public final List<View> clickableViews = new ArrayList<>();
        public View closeButton;
    }

    public interface RenderListener {
        void finished(View view);
    }

    public interface ESNativeAdItemListener {
        void adClicked();

        void adClosed();

        void adShown();
    }
}
