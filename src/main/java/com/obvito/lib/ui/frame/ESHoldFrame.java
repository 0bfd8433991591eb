/*
 * Shows a 30dp progress spinner centered in its own RelativeLayout and answers every back() call
 * with true.
 */
package com.obvito.lib.ui.frame;

import android.content.Context;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.obvito.lib.utils.ESUtils;

public class ESHoldFrame extends ESFrame {
    public ESHoldFrame(Context context) {
        super(new RelativeLayout(context));

        ProgressBar progressBar = new ProgressBar(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ESUtils.dip2px(30.0F), ESUtils.dip2px(30.0F));
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        getRootView().addView(progressBar, params);
    }

    /**
     * Returns true on every call; nothing here depends on the frame's state.
     */
    @Override
    public boolean back() {
        return true;
    }

}
