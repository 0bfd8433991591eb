package com.obvito.lib.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * ScrollView that reports its scroll position changes to a listener.
 */
public class ESScrollView extends ScrollView {

    private OnScrollChangedListener onScrollChangedListener;

    public ESScrollView(Context context) {
        super(context);
    }

    public ESScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        this.onScrollChangedListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollChangedListener != null) {
            onScrollChangedListener.onScrollChanged(this, l, t, oldl, oldt);
        }
    }

    public interface OnScrollChangedListener {
        /**
         * @param x    new horizontal scroll position
         * @param y    new vertical scroll position
         * @param oldx previous horizontal scroll position
         * @param oldy previous vertical scroll position
         */
        void onScrollChanged(ESScrollView scrollView, int x, int y, int oldx, int oldy);
    }
}
