/*
 * Shows a cancelable bottom sheet with a message and one action button whose text the caller sets;
 * the user can also close it through the top area, the close icon or back. Clicking the button
 * dismisses the sheet and then calls the optional listener.
 */
package com.obvito.lib.panel.dialog;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.LayoutRes;

import com.obvito.lib.appbase.R;

public class ESConfirmPanel extends ESBottomDialogPanel {
    private View.OnClickListener buttonClickListener;

    public ESConfirmPanel(Context context, int titleResId, int messageResId, int buttonResId) {
        this(context, context.getString(titleResId), context.getString(messageResId), context.getString(buttonResId));
    }

    public ESConfirmPanel(Context context, String title, String message, String buttonText) {
        this(context, R.layout.bottom_confirm_dialog, title, message, buttonText);
    }

    /**
     * A layout passed by a subclass must contain tv_message and a TextView with the id button_ok.
     */
    protected ESConfirmPanel(Context context, @LayoutRes int layout, String title, String message, String buttonText) {
        super(context, layout, title, true);

        TextView messageView = (TextView) findViewById(R.id.tv_message);
        messageView.setText(message);

        TextView button = (TextView) findViewById(R.id.button_ok);
        button.setText(buttonText);
        setOnClickListener(button, v -> onButtonClick(v));
    }

    private void onButtonClick(View v) {
        dismiss();
        if (buttonClickListener != null) buttonClickListener.onClick(v);
    }

    /**
     * Replaces any earlier listener; null leaves the button only dismissing the sheet.
     */
    public void setButtonClickListener(View.OnClickListener listener) {
        buttonClickListener = listener;
    }
}
