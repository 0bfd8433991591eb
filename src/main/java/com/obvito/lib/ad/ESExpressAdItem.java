/*
 * One express ad unit. adClicked, adClosed and adShown first report to the owning ESExpressAd,
 * using the placement id the loader assigned when it handed the item out. They then notify each
 * registered listener. Each loop runs over a copy of the list, so a listener can remove itself
 * during its own callback.
 */
package com.obvito.lib.ad;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class ESExpressAdItem {
    private final List<ESExpressAdItemListener> listeners = new ArrayList<>();
    /**
     * Assigned by the loader just before delivery; until then it is null, and that null is what
     * reaches the ESExpressAd.
     */
    private String placementId;
    private final ESExpressAd expressAd;

    protected ESExpressAdItem(ESExpressAd expressAd) {
        this.expressAd = expressAd;
    }

    public void adClicked() {
        expressAd.adClicked(placementId);
        ArrayList<ESExpressAdItemListener> copied = new ArrayList<>(listeners);
        for (ESExpressAdItemListener listener : copied) {
            listener.adClicked();
        }
    }

    public void adClosed() {
        expressAd.adClosed(placementId);
        ArrayList<ESExpressAdItemListener> copied = new ArrayList<>(listeners);
        for (ESExpressAdItemListener listener : copied) {
            listener.adClosed();
        }
    }

    public void adShown() {
        expressAd.adShown(placementId);
        ArrayList<ESExpressAdItemListener> copied = new ArrayList<>(listeners);
        for (ESExpressAdItemListener listener : copied) {
            listener.adShown();
        }
    }

    public void addListener(ESExpressAdItemListener listener) {
        listeners.add(listener);
    }

    /**
     * Only drops the listeners; the ad view is left alone here.
     */
    public void destroy() {
        listeners.clear();
    }

    public abstract View getAdView();

    public List<ESExpressAdItemListener> getListeners() {
        return listeners;
    }

    public abstract String getTitle();

    public void removeListener(ESExpressAdItemListener listener) {
        listeners.remove(listener);
    }

    void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    /**
     * Does nothing in the base class; the loader calls it after putting the item's view into a
     * container.
     */
    public void render(){};

    public interface ESExpressAdItemListener {
        void adClicked();

        void adClosed();

        void adShown();
    }
}
