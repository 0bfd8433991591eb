package com.obvito.pics.util;

import android.content.Context;
import android.util.AttributeSet;

import com.obvito.lib.view.ESImageView;

/**
 * Remote image with rounded corners (game icons). A corner_radius given in the layout wins;
 * otherwise the corners are rounded by 8dp.
 */
public class RoundConnerImageView extends ESImageView {
    private static final float DEFAULT_CORNER_RADIUS_DP = 8.0f;

    public RoundConnerImageView(Context context) {
        super(context);
        init();
    }

    public RoundConnerImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public RoundConnerImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        if (cornerRadius <= 0) {
            setCornerRadius((int) (DEFAULT_CORNER_RADIUS_DP * getResources().getDisplayMetrics().density + 0.5f));
        }
    }
}
