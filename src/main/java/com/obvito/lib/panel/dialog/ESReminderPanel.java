package com.obvito.lib.panel.dialog;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.appbase.R;
import com.obvito.lib.panel.ESPanel;

public class ESReminderPanel extends ESBottomDialogPanel {
    private Runnable dismissCallback;

    protected ESReminderPanel(Context context, String title, String message, boolean showCheckbox, Runnable confirm, Runnable dismiss) {
        // Not cancelable, so the OK button is the only way to close it.
        super(context, R.layout.bottom_reminder_dialog, title, false);
        dismissCallback = dismiss;

        TextView messageView = (TextView) findViewById(R.id.tv_message);
        messageView.setText(message);

        CheckedTextView checkboxView = (CheckedTextView) findViewById(R.id.checkbox);
        if (showCheckbox) {
            checkboxView.setOnClickListener(v -> checkboxView.toggle());
        } else {
            checkboxView.setVisibility(View.GONE);
        }

        setOnClickListener(R.id.button_ok, v -> onConfirmClick(showCheckbox, checkboxView, confirm, v));
    }

    private void onConfirmClick(boolean showCheckbox, CheckedTextView checkboxView, Runnable confirm, View v) {
        // Without a checkbox, confirming always runs confirm. With one, confirm runs only when the
        // box is checked.
        if (!showCheckbox || checkboxView.isChecked()) {
            confirm.run();
        }
        dismiss();
    }

    @Override
    protected void destroy() {
        // Runs however the panel was closed, after the base class teardown.
        super.destroy();
        if (dismissCallback != null) {
            dismissCallback.run();
        }
    }

    /**
     * 显示提醒框
     * @param parent 父容器视图
     * @param key 保存提醒状态的键
     * @param title 标题
     * @param message 内容
     * @param showCheckbox 是否显示勾选框
     * @param confirm 点击确定后执行
     * @param listener 提醒回调
     * @return 当前是否在显示中
     */
    public static boolean show(ESPanel parent, String key, String title, String message,
                               boolean showCheckbox, Runnable confirm, Listener listener) {
        SharedPreferences pref = ESApplicationHelper.getInstance().getDefaultPreferences();
        // A stored true means the reminder was suppressed earlier: the caller's confirm runs at
        // once and nothing is shown.
        if (pref.getBoolean(key, false)) {
            if (confirm != null) confirm.run();
            return false;
        }

        if (listener != null) listener.willShow();
        // The caller's confirm runs on close whether or not the box was checked; the inner
        // callback only saves the key.
        Runnable dismiss = () -> {
            if (listener != null) listener.didHide();
            if (confirm != null) confirm.run();
        };
        // The key is written with apply, which is asynchronous.
        parent.addChild(new ESReminderPanel(parent.getContext(), title, message, showCheckbox, () -> pref.edit().putBoolean(key, true).apply(), dismiss));
        return true;
    }

    /**
     * 提醒框内部回调
     */
    public interface Listener {
        void willShow();

        void didHide();
    }
}
