/*
 * Builds report dialogs for a folder, an image, a search word or a user. Each public show method
 * wraps its kind in a ReportTarget and calls showDialog, which shows the reason picker. On
 * confirm, showDialog builds the request, shows a cancellable progress dialog and reports the
 * outcome by toast, to the target and to the optional caller callback. The chosen radio button
 * maps to a reason code; with nothing chosen, confirm sends nothing.
 */
package com.obvito.pics.recommend;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import app.pic.sync.ReportRequest;

import com.bstoneinfo.pics.R;
import com.obvito.lib.ui.frame.ESFrame;
import com.obvito.pics.data.PictureItem;
import com.obvito.pics.data.ReportDatabase;

public class ReportFrame extends ESFrame {
    public ReportFrame(Context context, int descriptionResId) {
        super(context, R.layout.report_frame);
        ((TextView) findViewById(R.id.tv_description)).setText(descriptionResId);
    }

    /**
     * Maps the checked radio button to its reason code, 1 to 6 or 9; no selection or any other id
     * gives 0, which showDialog treats as no report.
     */
    public int getReason() {
        RadioGroup radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
        switch (radioGroup.getCheckedRadioButtonId()) {
            case R.id.radio1:
                return 1;
            case R.id.radio2:
                return 2;
            case R.id.radio3:
                return 3;
            case R.id.radio4:
                return 4;
            case R.id.radio5:
                return 5;
            case R.id.radio6:
                return 6;
            case R.id.radio9:
                return 9;
            default:
                return 0;
        }
    }

    /**
     * Per-kind strategy: create builds the request for a reason or returns null to skip sending,
     * and succ does local work after the server accepts the report.
     */
    private static interface ReportTarget {
        ReportRequest create(int reason);

        void succ();
    }

    private static void showDialog(Activity context, int descriptionResId, ReportRequest.ReportCallback listener, ReportTarget target) {
        ReportFrame frame = new ReportFrame(context, descriptionResId);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setPositiveButton(com.obvito.lib.R.string.confirm, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                int reason = frame.getReason();
                // A zero reason just lets the dialog close without sending anything.
                if (reason > 0) {
                    ProgressDialog progressDialog = new ProgressDialog(context);
                    ReportRequest request = target.create(reason);
                    // A null request counts as done: the success toast shows, but neither
                    // target.succ nor the caller's callback runs.
                    if (request == null) {
                        Toast.makeText(context, R.string.report_succ, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    progressDialog.setMessage(context.getString(R.string.report_conecting_server));
                    progressDialog.setCanceledOnTouchOutside(false);
                    progressDialog.setCancelable(true);
                    // Cancelling the progress dialog detaches the callback, so a later reply no
                    // longer shows a toast or reaches the listeners.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            request.detachListener();
                        }
                    });
                    progressDialog.show();
                    // Both outcomes close the progress dialog and show a toast first; success then
                    // runs the target's local step before the optional listener.
                    request.attachListener(new ReportRequest.ReportCallback() {
                        @Override
                        public void onFailed() {
                            progressDialog.cancel();
                            Toast.makeText(context, R.string.report_fail, Toast.LENGTH_SHORT).show();
                            if (listener != null) {
                                listener.onFailed();
                            }
                        }

                        @Override
                        public void succ() {
                            progressDialog.cancel();
                            Toast.makeText(context, R.string.report_succ, Toast.LENGTH_SHORT).show();
                            target.succ();
                            if (listener != null) {
                                listener.succ();
                            }
                        }
                    });
                    request.start();
                }
            }
        }).setNegativeButton(com.obvito.lib.R.string.cancel, null);
        // The frame's view becomes the dialog body; the negative button only dismisses the dialog.
        builder.setView(frame.getRootView()).show();
    }

    /**
     * Reports a folder by owner id and folder id; nothing is stored locally on success.
     */
    public static void showFolderReport(Activity context, String userId, String folderId, ReportRequest.ReportCallback listener) {
        ReportTarget target = new ReportTarget() {
            @Override
            public ReportRequest create(int reason) {
                return new ReportRequest(reason, new ReportRequest.FolderRef(userId, folderId));
            }

            @Override
            public void succ() {

            }
        };
        showDialog(context, R.string.report_folder_tips, listener, target);
    }

    /**
     * On success the image's URL path is added to the local report database.
     */
    public static void showImageReport(Activity context, int placement, PictureItem pictureItem, ReportRequest.ReportCallback listener) {
        ReportTarget target = new ReportTarget() {
            @Override
            public ReportRequest create(int reason) {
                // A negative placement sends nothing and gets only the success toast.
                if (placement < 0) return null;
                return new ReportRequest(reason, placement, pictureItem);
            }

            @Override
            public void succ() {
                new ReportDatabase().addReport(pictureItem.getUrlPath());
            }
        };
        showDialog(context, R.string.report_image, listener, target);
    }

    /**
     * Reports a search word together with its placement; nothing is stored locally on success.
     */
    public static void showSearchWordReport(Activity context, int placement, String searchWord, ReportRequest.ReportCallback listener) {
        ReportTarget target = new ReportTarget() {
            @Override
            public ReportRequest create(int reason) {
                return new ReportRequest(reason, placement, searchWord);
            }

            @Override
            public void succ() {

            }
        };

        showDialog(context, R.string.report_searchword, listener, target);
    }

    /**
     * Reports a user by id; nothing is stored locally on success.
     */
    public static void showUserReport(Activity context, String userId, ReportRequest.ReportCallback listener) {
        ReportTarget target = new ReportTarget() {
            @Override
            public ReportRequest create(int reason) {
                return new ReportRequest(reason, new ReportRequest.UserRef(userId));
            }

            @Override
            public void succ() {

            }
        };

        showDialog(context, R.string.report_user_tips, listener, target);
    }
}
