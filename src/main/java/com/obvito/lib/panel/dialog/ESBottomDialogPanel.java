/*
 * Builds a bottom sheet panel in which a shared frame layout supplies the title bar, the close
 * icon and a container that receives the caller's inflated layout. One constructor flag decides
 * both whether touching the top area or the close icon dismisses the sheet and whether the back
 * key may close it. When the flag is false, those listeners are never set and back presses are
 * swallowed.
 */
package com.obvito.lib.panel.dialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.StringRes;

import com.obvito.lib.appbase.R;
import com.obvito.lib.panel.ESPanel;

/**
 * 底部弹框视图控制器
 */
public class ESBottomDialogPanel extends ESPanel {
    private boolean canceledOnTouchOutside;
    private boolean cancelable;

    /**
     * 基础底部视图构造
     *
     * @param context             上下文
     * @param resId               底部抽屉视图的布局资源
     * @param titleResId          底部抽屉视图的标题
     * @param canceledOnTouchOutside 是否可通过点击外部区域、关闭按钮或返回键关闭视图
     */
    public ESBottomDialogPanel(Context context, @LayoutRes int resId, @StringRes int titleResId,
                               boolean canceledOnTouchOutside) {
        this(context, resId, context.getString(titleResId), canceledOnTouchOutside);
    }

    /**
     * 基础底部视图构造
     *
     * @param context             上下文
     * @param resId               底部抽屉视图的布局资源
     * @param title               底部抽屉视图的标题
     * @param canceledOnTouchOutside 是否可通过点击外部区域、关闭按钮或返回键关闭视图
     */
    public ESBottomDialogPanel(Context context, @LayoutRes int resId, String title,
                               boolean canceledOnTouchOutside) {
        super(context, R.layout.bottom_dialog);
        setBackActionType(BackActionType.DISMISS);

        this.canceledOnTouchOutside = canceledOnTouchOutside;
        // Both flags start equal; only canceledOnTouchOutside can change later, so back-key
        // behaviour stays fixed at construction.
        cancelable = canceledOnTouchOutside;

        LinearLayout layout = (LinearLayout) findViewById(R.id.layout_bottom);
        //将布局资源填充到底部容器中
        LayoutInflater.from(context).inflate(resId, layout);

        TextView titleView = (TextView) findViewById(R.id.tv_title);
        titleView.setText(title);

        View closeView = findViewById(R.id.iv_close);
        if (canceledOnTouchOutside) {
            setOnClickListener(R.id.topArea, v -> onTopAreaClick(v));
            setOnClickListener(closeView, v -> onCloseClick(v));
        } else {
            closeView.setVisibility(View.GONE);
        }
    }

    private void onTopAreaClick(View v) {
        // Rechecked at click time, so setCanceledOnTouchOutside(false) turns off top-area
        // dismissal after construction; turning it on later has no effect when the constructor
        // flag was false, because no listener was registered.
        if (canceledOnTouchOutside) {
            dismiss();
        }
    }

    private void onCloseClick(View v) {
        dismiss();
    }

    @Override
    public boolean back() {
        if (cancelable) {
            return super.back();
        } else {
            // Returning true reports the back press as handled, which keeps a non-cancelable sheet
            // open.
            return true;
        }
    }

    /**
     * 隐藏标题栏
     */
    public void hideTitleBar() {
        findViewById(R.id.titlebar_layout).setVisibility(View.GONE);
    }

    /**
     * 设置点击外部区域是否关闭视图
     *
     * @param canceled 是否关闭视图
     */
    public void setCanceledOnTouchOutside(boolean canceled) {
        canceledOnTouchOutside = canceled;
    }
}
