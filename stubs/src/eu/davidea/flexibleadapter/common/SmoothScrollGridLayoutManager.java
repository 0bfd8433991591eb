// Small working replacement for FlexibleAdapter 5 (eu.davidea; the served 5.1.0 is Java 21 and lacks this class): only the members this app calls.
package eu.davidea.flexibleadapter.common;

import android.content.Context;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/** A vertical GridLayoutManager whose smoothScrollToPosition snaps the target to the top. */
public class SmoothScrollGridLayoutManager extends GridLayoutManager {
    public SmoothScrollGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected int getVerticalSnapPreference() {
                return SNAP_TO_START;
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }
}
