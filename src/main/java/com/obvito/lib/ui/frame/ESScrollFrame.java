/*
 * Wraps content in a white vertical scroll view with no fading edge or overscroll effect. A single
 * vertical LinearLayout is the scroll view's one direct child, and panels added with either
 * addChild overload go into it, so they stack vertically and scroll together.
 */
package com.obvito.lib.ui.frame;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.obvito.lib.panel.ESPanel;
import com.obvito.lib.ui.view.ESScrollView;

public class ESScrollFrame extends ESFrame {
    private final ESScrollView scrollView;
    private final LinearLayout container;

    public ESScrollFrame(Context context) {
        super(new ESScrollView(context));
        scrollView = (ESScrollView) getRootView();
        scrollView.setBackgroundColor(Color.WHITE);
        scrollView.setVerticalFadingEdgeEnabled(false);
        scrollView.setOverScrollMode(ScrollView.OVER_SCROLL_NEVER);
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        // ScrollView accepts only one direct child, so every later panel goes into this container.
        scrollView.addView(container);
    }

    public void setOnScrollChangedListener(ESScrollView.OnScrollChangedListener listener) {
        scrollView.setOnScrollChangedListener(listener);
    }

    /**
     * Redirects to the container; adding panels directly to the scroll view would give it more
     * than one child.
     */
    @Override
    public void addChild(ESPanel panel) {
        super.addChild(panel, container);
    }

    @Override
    public void addChild(ESPanel panel, int position) {
        super.addChild(panel, container, position);
    }
}
