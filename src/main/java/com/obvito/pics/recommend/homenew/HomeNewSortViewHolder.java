package com.obvito.pics.recommend.homenew;

import android.view.View;

import com.bstoneinfo.pics.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.viewholders.FlexibleViewHolder;

/**
 * Holder for one row of the sort list, created by HomeTabItem. It passes the icon view to setDragHandleView().
 */
class HomeNewSortViewHolder extends FlexibleViewHolder {

    public HomeNewSortViewHolder(View view, FlexibleAdapter adapter) {
        super(view, adapter);
        setDragHandleView(view.findViewById(R.id.home_new_sort_icon_iv));
    }
}
