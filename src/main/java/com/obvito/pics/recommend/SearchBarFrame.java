/*
 * A search bar that shows one of three hint strings picked at random on load and opens the search
 * screen when tapped, logging which screen it was tapped from.
 */
package com.obvito.pics.recommend;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bstoneinfo.pics.R;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.ui.frame.ESFrame;
import com.obvito.pics.app.AppConfig;
import com.obvito.pics.search.SearchActivity;

public class SearchBarFrame extends ESFrame {
    static int[] searchHints = new int[]{
            R.string.search_hint1,
            R.string.search_hint2,
            R.string.search_hint3
    };
    /**
     * Label sent with the analytics event to tell which screen holds the bar.
     */
    private String where;

    public SearchBarFrame(Context context, String where) {
        super(context, R.layout.home_search_bar);
        this.where = where;
    }

    public void setBottomMargin(int margin) {
        ViewGroup barLayout = (ViewGroup) findViewById(R.id.searchbar_layout);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) barLayout.getLayoutParams();
        layoutParams.bottomMargin = margin;
        barLayout.setLayoutParams(layoutParams);
    }

    public void setSeparatorVisible(boolean visible) {
        findViewById(R.id.seperate_line).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onLoad() {
        super.onLoad();
        // When search is switched off in the app config, the bar is hidden but still set up.
        if (!AppConfig.isSearchOpen()) {
            getRootView().setVisibility(View.GONE);
        }
        TextView tv = (TextView) findViewById(R.id.searchEdit);
        // Math.random() is below 1, so the index is 0 to 2 and never reaches the length.
        int resId = searchHints[(int) (Math.random() * searchHints.length)];
        tv.setText(resId);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().startActivity(new Intent(getActivity(), SearchActivity.class));
                ESEventAnalyses.event("EnterSearchFrame", "Where", where);
            }
        });
    }
}
