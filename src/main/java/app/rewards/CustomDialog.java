/*
 * Wraps an AlertDialog.Builder to build and show a dialog from a content view or a layout id, with
 * cancel options. The setters only record values and return this for chaining. show() creates the
 * dialog, applies the view, listeners and cancel flags, then displays it. When a frame is set, its
 * lifecycle is tied to the dialog: it is started and resumed after showing, then paused, stopped
 * and dismissed when the dialog is dismissed.
 */
package app.rewards;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;

import com.obvito.lib.panel.ESPanel;
import com.obvito.lib.ui.frame.ESFrame;
import com.obvito.lib.utils.ESUtils;

class CustomDialog {
    private View contentView;
    private int contentLayoutId;
    private final AlertDialog.Builder builder;
    private Dialog dialog;
    private ESFrame frame;
    private DialogInterface.OnCancelListener cancelListener;
    private boolean canceledOnTouchOutside = true;
    private boolean cancelable = true;
    private DialogInterface.OnDismissListener dismissListener;
    private final int themeResId;
    private final Activity activity;

    public CustomDialog(@NonNull Activity context) {
        this.activity = context;
        this.themeResId = 0;
        // A theme id of 0 lets the builder fall back to the context's default alert dialog theme.
        this.builder = new AlertDialog.Builder(context, themeResId);
    }

    private ESFrame wrapInFrame(Context context) {
        // The wrapper frame dismisses the whole dialog whenever a child panel is removed from it,
        // so a panel that closes itself also closes the dialog.
        ESFrame frame = new ESFrame(context) {
            @Override
            public void removeChild(ESPanel esPanel) {
                super.removeChild(esPanel);
                CustomDialog.this.dialog.dismiss();
            }
        };
        frame.addChild(this.frame);
        return frame;
    }

    private AlertDialog.Builder getBuilder() {
        return builder;
    }

    public void dismiss() {
        if (dialog != null)
            dialog.dismiss();
    }

    public CustomDialog setCancelOptions(boolean cancelable, boolean canceledOnTouchOutside) {
        this.cancelable = cancelable;
        this.canceledOnTouchOutside = canceledOnTouchOutside;
        return this;
    }

    /**
     * Looks the button up in the current content view, so setContentView must be called first;
     * without a content view the call does nothing.
     */
    public CustomDialog setButtonClickListener(int id, View.OnClickListener l) {
        if (contentView != null) {
            ESUtils.setOnClickListener(contentView.findViewById(id), l);
        }
        return this;
    }

    public CustomDialog setTitle(@StringRes int titleId) {
        getBuilder().setTitle(titleId);
        return this;
    }

    public CustomDialog setContentView(View view) {
        contentView = view;
        return this;
    }

    public void show() {
        if (builder != null) {
            if (frame != null) {
                // The order of priority is frame, then content view, then layout id. An earlier
                // option hides the later ones, and with none set the dialog gets no custom view.
                builder.setView(wrapInFrame(activity).getRootView());
            } else if (contentView != null) {
                builder.setView(contentView);
            } else if (contentLayoutId > 0) {
                builder.setView(contentLayoutId);
            }

            dialog = builder.create();
        } else {
            if (activity instanceof AppCompatActivity) {
                dialog = new AppCompatDialog(activity, themeResId);
            } else {
                dialog = new Dialog(activity, themeResId);
            }
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable());
            if (frame != null) {
                dialog.setContentView(wrapInFrame(activity).getRootView());
            } else if (contentView != null) {
                dialog.setContentView(contentView);
            } else if (contentLayoutId > 0) {
                dialog.setContentView(contentLayoutId);
            }
        }

        // Pauses the frame before the caller's dismiss listener runs and stops it afterwards,
        // mirroring the start-then-resume order used after showing.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (frame != null) {
                    frame.pause();
                }
                if (dismissListener != null) {
                    dismissListener.onDismiss(dialog);
                }
                if (frame != null) {
                    frame.stop();
                    frame.dismiss();
                }
            }
        });
        // Cancel settings come from whatever was last recorded, so setCancelOptions must be called
        // before show().
        dialog.setOnCancelListener(cancelListener);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(canceledOnTouchOutside);
        dialog.show();
        if (frame != null) {
            frame.start();
            frame.resume();
        }
    }
}
