package common.ui.dialog.util;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * Shows and hides the modal progress dialog used while a request is running.
 */
public class DialogUtils {

    /**
     * Returns null when the activity is already finishing, since no window can be added then.
     */
    public static ProgressDialog showProgress(Activity activity, String message) {
        if (activity == null || activity.isFinishing()) {
            return null;
        }
        ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    /**
     * Safe to call with a null dialog or after the activity has gone away.
     */
    public static void dismissProgress(Activity activity, ProgressDialog dialog) {
        if (dialog == null || !dialog.isShowing()) {
            return;
        }
        // A destroyed activity has already taken its windows down.
        if (activity != null && activity.isDestroyed()) {
            return;
        }
        dialog.dismiss();
    }
}
