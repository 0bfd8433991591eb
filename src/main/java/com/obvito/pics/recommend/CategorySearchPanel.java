package com.obvito.pics.recommend;

import android.content.Context;
import android.widget.TextView;

import com.bstoneinfo.pics.R;
import com.obvito.lib.utils.ESUtils;

/**
 * The search strip at the top of the Home and Category tabs: the SearchBarFrame bar, which can be
 * collapsed to sit flush on the content below it and can show a chosen hint instead of a random
 * one.
 */
public class CategorySearchPanel extends SearchBarFrame {

    public CategorySearchPanel(Context context, String where) {
        super(context, where);
    }

    /**
     * Expanded keeps the bar's 8dp bottom margin and the separator line under it; collapsed drops
     * both.
     */
    public void setExpanded(boolean expanded) {
        setBottomMargin(expanded ? ESUtils.dip2px(8) : 0);
        setSeparatorVisible(expanded);
    }

    /**
     * Shows the search hint at the given index; an index outside the hints leaves the current one.
     */
    public void setSelectedIndex(int index) {
        if (index >= 0 && index < searchHints.length) {
            ((TextView) findViewById(R.id.searchEdit)).setText(searchHints[index]);
        }
    }
}
