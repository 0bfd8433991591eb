/*
 * Shows a bottom sheet with a message and a single OK button. It is built non-cancelable, so the
 * close icon is hidden and the OK button is the only way out. The protected constructor lets
 * subclasses supply their own layout, which must contain tv_message and button_ok views.
 */
package com.obvito.lib.panel.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.LayoutRes;

import com.obvito.lib.appbase.R;

public class ESBottomMessagePanel extends ESBottomDialogPanel {
    private View.OnClickListener buttonClickListener;

    /**
     * 基础底部单个按钮信息菜单
     *
     * @param context     上下文
     * @param titleResId  标题
     * @param messageResId 内容
     */
    public ESBottomMessagePanel(Context context, int titleResId, int messageResId) {
        this(context, context.getString(titleResId), context.getString(messageResId));
    }

    /**
     * 基础底部单个按钮信息菜单
     *
     * @param context 上下文
     * @param title   标题
     * @param message 内容
     */
    public ESBottomMessagePanel(Context context, String title, String message) {
        this(context, R.layout.bottom_message_dialog, title, message);
    }

    protected ESBottomMessagePanel(Context context, @LayoutRes int layout, String title, String message) {
        super(context, layout, title, false);

        TextView messageView = (TextView) findViewById(R.id.tv_message);
        messageView.setText(message);

        setOnClickListener(R.id.button_ok, v -> onButtonClick(v));
    }

    /**
     * Runs on the OK button.
     */
    private void onButtonClick(View v) {
        dismiss();
        if (buttonClickListener != null) buttonClickListener.onClick(v);
    }

    /**
     * 设置点击确认按钮后回调
     *
     * @param listener 回调
     */
    public void setButtonClickListener(View.OnClickListener listener) {
        buttonClickListener = listener;
    }
}
