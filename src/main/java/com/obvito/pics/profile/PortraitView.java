package com.obvito.pics.profile;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.bstoneinfo.pics.R;
import com.obvito.lib.view.ESImageView;

/**
 * Round user portrait loaded from a URL. A missing URL, or one that fails to load, shows the
 * anonymous portrait.
 */
public class PortraitView extends ESImageView {

    public PortraitView(Context context) {
        super(context);
        init();
    }

    public PortraitView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PortraitView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setShapeType(ShapeType.CIRCLE);
        setPlaceholderImage(R.drawable.anonymous);
        setFailureImage(R.drawable.anonymous);
    }

    public void setPortrait(String url) {
        if (TextUtils.isEmpty(url)) {
            setImageResource(R.drawable.anonymous);
        } else {
            setImageRemote(url);
        }
    }
}
