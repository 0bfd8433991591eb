/*
 * Describes one home tab, carrying the fields HomeNewPagerAdapter uses to pick and build its
 * panel, and also serves as a FlexibleAdapter row on the sort page, bound to a title text view.
 */
package com.obvito.pics.recommend.homenew;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bstoneinfo.pics.R;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;

import java.util.List;

public class HomeTabItem extends AbstractFlexibleItem {
    /**
     * Selects the panel type: "picset", "hotword", or any other value used as a recommend source.
     */
    public String tag;
    public String title;
    public String keyword;
    public String source;
    public String category;

    public HomeTabItem(String tag, String title, String category) {
        this.tag = tag;
        this.title = title;
        this.category = category;
    }

    @Override
    public boolean equals(Object other) {
        // Every comparison, even of an item with itself, is false, so list lookups such as indexOf
        // or contains never match an item.
        return false;
    }

    @Override
    public RecyclerView.ViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
        return new HomeNewSortViewHolder(view, adapter);
    }

    @Override
    public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
        TextView tv = holder.itemView.findViewById(R.id.home_new_sort_title_tv);
        tv.setText(title);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.home_new_sort_item;
    }
}
