/*
 * Builds a home screen from the home_frame layout: a collapsed category search panel with its
 * first entry selected, followed by one HomeNewFrame section in the same LinearLayout. When that
 * section reports changed categories, it is removed and a new one is appended in its place.
 * Completion only logs an analytics event.
 */
package com.obvito.pics.recommend.home;

import android.content.Context;
import android.widget.LinearLayout;

import com.bstoneinfo.pics.R;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.ui.frame.ESFrame;
import com.obvito.pics.app.Callback;
import com.obvito.pics.recommend.CategorySearchPanel;
import com.obvito.pics.recommend.homenew.HomeNewFrame;

public class RecommendHomeFrame extends ESFrame implements Callback {

    private final LinearLayout homeContainer;

    private HomeNewFrame currentSection;

    public RecommendHomeFrame(Context context) {
        super(context, R.layout.home_frame);
        homeContainer = (LinearLayout) findViewById(R.id.homeLinearLayout);

        CategorySearchPanel searchPanel = new CategorySearchPanel(getContext(), "Recommend");
        addChild(searchPanel, homeContainer);
        searchPanel.setExpanded(false);
        searchPanel.setSelectedIndex(0);

        refreshSection();
    }

    // Replaces the current section with a freshly created one.
    private void refreshSection() {
        // currentSection is null only on the first call, from the constructor.
        if (currentSection != null) {
            removeChild(currentSection);
        }
        // Each new section carries its own override, so every later category change rebuilds
        // again.
        currentSection = new HomeNewFrame(getContext()) {
            @Override
            protected void onCategoriesChanged() {
                refreshSection();
            }
        };
        addChild(currentSection, homeContainer);
    }

    @Override
    public void onComplete() {
        ESEventAnalyses.event("ExploreHomePage");
    }
}
