/*
 * Cell that places an express ad item's view in its root and renders the ad on each bind.
 */
package com.obvito.pics.search;

import android.view.View;
import android.view.ViewGroup;

import com.bstoneinfo.pics.R;
import com.obvito.lib.ui.cell.ESCell;
import com.obvito.lib.ui.frame.ESFrame;

public class SearchAdCell extends ESCell<SearchAdItem> {

    private View shownAdView;

    public SearchAdCell(ESFrame frame) {
        super(frame, R.layout.search_ad_cell);
    }

    @Override
    public void loadContent(SearchAdItem item) {
        super.loadContent(item);
        View adView = item.adItem.getAdView();
        // The old ad is removed only while it is still in this cell, since another cell may have
        // taken it.
        if (shownAdView != null && shownAdView.getParent() == getRootView()) {
            ((ViewGroup)getRootView()).removeView(shownAdView);
        }
        shownAdView = adView;
        // A view takes one parent at a time, so it is detached first.
        if (adView.getParent() != null) {
            ((ViewGroup)adView.getParent()).removeView(adView);
        }
        ((ViewGroup)getRootView()).addView(adView);
        item.adItem.render();
    }
}
