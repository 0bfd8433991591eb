/*
 * Builds one settings row from the settings_cell layout: a title, an icon shown only for a
 * positive drawable id, and any number of views pinned to the right. A click on the root view
 * reaches whatever listener is stored in the field at that moment. So setClickListener works
 * whether it is called before or after onLoad wires the root view, and a null listener makes the
 * row ignore clicks.
 */
package com.obvito.pics.settings;

import android.content.Context;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvito.lib.R;
import com.obvito.lib.ui.frame.ESFrame;
import com.obvito.lib.utils.ESUtils;

public class SettingsCell extends ESFrame {
    private final TextView titleView;
    private final ImageView iconView;
    /**
     * Null until setClickListener is called; it is read on every click rather than copied, so
     * replacing it takes effect on the next click.
     */
    private OnClickListener clickListener;

    public SettingsCell(final Context context, final int iconRes) {
        super(context, com.bstoneinfo.pics.R.layout.settings_cell);

        titleView = (TextView) this.findViewById(R.id.tv_title);

        iconView = new ImageView(context);
        // the icon is only shown when a drawable resource is given
        if (iconRes > 0) {
            iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            iconView.setImageResource(iconRes);
            this.getRootView().addView(iconView);
        }
    }

    public void addRightView(final View view) {
        final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        // Each right view is aligned to the parent's right edge with a 32dp margin and centered
        // vertically. Views added more than once share this position and overlap.
        params.rightMargin = ESUtils.dip2px(32);
        this.getRootView().addView(view, params);
    }

    public void setClickListener(final OnClickListener listener) {
        clickListener = listener;
    }

    public void setTitleRes(final int titleRes) {
        titleView.setText(titleRes);
    }

    @Override
    protected void onLoad() {
        super.onLoad();

        // The click handler is attached here, after the frame loads, and it defers to
        // clickListener, so callers never touch the root view directly.
        this.setOnClickListener(this.getRootView(), new OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (null != clickListener) {
                    clickListener.onClick(view);
                }
            }
        });
    }
}
