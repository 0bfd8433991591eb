/*
 * Drag-list adapter for the sort page that logs each row move and at once writes the new category
 * order to preferences through HomeTabConfig.saveCategories.
 */
package com.obvito.pics.recommend.homenew;

import com.obvito.lib.app.ESEventAnalyses;

import eu.davidea.flexibleadapter.FlexibleAdapter;

import java.util.List;

public class HomeNewCustomSortAdapter extends FlexibleAdapter<HomeTabItem> {

    public HomeNewCustomSortAdapter(List<HomeTabItem> ary) {
        super(ary, null, true);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        super.onItemMove(fromPosition, toPosition);
        ESEventAnalyses.event("HomeTabSort", "Action", "Move");
        HomeTabConfig.saveCategories(getCurrentItems());
        return true;
    }
}
