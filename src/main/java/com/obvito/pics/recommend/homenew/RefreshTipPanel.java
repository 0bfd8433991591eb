/*
 * Overlays a page's list with a refresh button that appears once the list has scrolled past a
 * threshold, plus a one-time tip. On a refresh click the panel scrolls to the top, hides itself,
 * reports to HomeNewFrame, which hides the tip on all tab pages, and then calls the subclass's
 * onRefreshTriggered.
 */
package com.obvito.pics.recommend.homenew;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bstoneinfo.pics.R;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.panel.ESPanel;
import com.obvito.lib.ui.frame.ESRecyclerFrame;

public abstract class RefreshTipPanel extends ESPanel {
    protected abstract void onRefreshTriggered();

    private final HomeNewFrame frame;
    private final ESRecyclerFrame recycler;
    private final LinearLayoutManager layoutManager;
    private final View refreshButton;
    private final View refreshTip;
    private final String tag;
    /**
     * Net vertical scroll since the last refresh click, summed from onScrolled deltas.
     */
    private int scrollOffset = 0;

    public RefreshTipPanel(HomeNewFrame frame, ESRecyclerFrame recycler, LinearLayoutManager layoutManager, String tag) {
        super(frame.getContext(), R.layout.refreshable_button_panel);
        this.frame = frame;
        this.recycler = recycler;
        this.layoutManager = layoutManager;
        this.tag = tag;
        refreshButton = findViewById(com.obvito.lib.R.id.refresh);
        refreshTip = findViewById(R.id.refresh_tip);
        // Starts hidden, with its root not clickable; only scrolling shows it.
        rootView.setClickable(false);
        rootView.setVisibility(View.GONE);
    }

    private void onRefreshClick(View view) {
        ESEventAnalyses.event("RecommendRefreshClick", "category", tag);
        frame.onPanelRefresh();
        layoutManager.scrollToPosition(0);
        rootView.setVisibility(View.GONE);
        // Reset along with the scroll to the top, so the button stays hidden until the user
        // scrolls past the threshold again.
        scrollOffset = 0;
        onRefreshTriggered();
    }

    private void onCloseTipClick(View view) {
        frame.onPanelRefresh();
    }

    void hideTip() {
        refreshTip.setVisibility(View.GONE);
    }

    @Override
    protected void onLoad() {
        super.onLoad();
        refreshTip.setVisibility(frame.showRefreshTip ? View.VISIBLE : View.GONE);
        setOnClickListener(refreshButton, (view) -> {
            onRefreshClick(view);
        });
        setOnClickListener(R.id.iv_close_tip, (view) -> onCloseTipClick(view));
        recycler.addOnScrollListener(new RecyclerView.OnScrollListener() {
            // the refresh button appears after scrolling a third of the screen height
            final int threshold = rootView.getContext().getResources().getDisplayMetrics().heightPixels / 3;

            @Override
            public void onScrolled(RecyclerView view, int dx, int dy) {
                // Example: with a 1920 px screen the threshold is 640, so a net 700 px down shows
                // the button and scrolling back to 600 hides it.
                scrollOffset += dy;
                rootView.setVisibility(scrollOffset > threshold ? View.VISIBLE : View.GONE);
            }
        });
    }
}
