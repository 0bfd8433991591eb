/*
 * Toolbar activity whose app bar slides up out of view while a RecyclerView scrolls down and
 * slides back while it scrolls up. Subclasses attach scrollListener to their list. The listener
 * sums scroll opposite to the current state and, past a threshold, calls hideToolbar or
 * showToolbar, which flip toolbarVisible and animate appBarLayout. onCreate must run first so
 * appBarLayout is set.
 */
package com.obvito.pics.imagelist;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import androidx.recyclerview.widget.RecyclerView;
import android.view.View;

import com.bstoneinfo.pics.R;
import com.obvito.lib.common.util.ScreenUtils;
import com.obvito.pics.app.BaseToolbarActivity;

public abstract class HideOnScrollRecyclerToolbarActivity extends BaseToolbarActivity {
    private View appBarLayout;
    private boolean hideOnScrollEnabled = true;
    private boolean toolbarVisible = true;

    /**
     * 向下滑动时隐藏 toolbar，向上滑动时显示
     */
    protected final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        // Signed dy total since the last toggle: grows while visible, shrinks while hidden.
        private int scrolledDistance = 0;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);

            // While disabled nothing accumulates and the toolbar keeps its current state.
            if (hideOnScrollEnabled) {
                // Hide threshold is toolbar height plus 8dp, e.g. 112px plus 16px gives 128px of
                // downward scroll.
                if (scrolledDistance > (getResources().getDimensionPixelSize(R.dimen.toolbar_height) + ScreenUtils.dip2px(8.0F)) && toolbarVisible) {
                    hideToolbar();
                    scrolledDistance = 0;
                } else if (scrolledDistance < -ScreenUtils.dip2px(8.0F) && !toolbarVisible) {
                    showToolbar();
                    scrolledDistance = 0;
                }
                // 只累计与当前状态相反方向的滑动距离
                if ((toolbarVisible && dy > 0) || (!toolbarVisible && dy < 0)) {
                    scrolledDistance += dy;
                }
            }
        }
    };

    @Override
    protected int getLayoutId() {
        return R.layout.toolbar_hideonscroll_activity;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appBarLayout = findViewById(R.id.appbar);
    }

    /**
     * Disabling does not show a hidden toolbar.
     */
    public void setHideOnScrollEnabled(boolean hideOnScrollEnabled) {
        this.hideOnScrollEnabled = hideOnScrollEnabled;
    }


    private void hideToolbar() {
        if (toolbarVisible) {
            toolbarVisible = false;
            // Moves from 0 to minus the toolbar height over 300 ms; the guard stops repeat calls
            // restarting it.
            ObjectAnimator.ofFloat(appBarLayout, View.TRANSLATION_Y, 0, -getResources().getDimensionPixelSize(R.dimen.toolbar_height))
                    .setDuration(300).start();
        }
    }

    private void showToolbar() {
        if (!toolbarVisible) {
            toolbarVisible = true;
            ObjectAnimator.ofFloat(appBarLayout, View.TRANSLATION_Y, -getResources().getDimensionPixelSize(R.dimen.toolbar_height), 0)
                    .setDuration(300).start();
        }
    }

}
