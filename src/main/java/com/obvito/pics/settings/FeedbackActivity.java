/*
 * Lets the user type feedback and an optional contact and POST them, with account, version, locale
 * and device fields, to the feedback endpoint. A draft survives closing the screen because
 * onDestroy copies both inputs into static fields and onCreate restores them. The submit button is
 * enabled only while the feedback text is non-empty, so updateSubmitButton runs after every edit
 * and once at the end of onCreate. A successful send sets feedbackSent before finish(), so the
 * onDestroy that follows clears the saved feedback but keeps the contact.
 */
package com.obvito.pics.settings;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import app.pic.sync.ServerRequest;

import com.bstoneinfo.pics.R;
import com.obvito.lib.account.ESAccountManager;
import com.obvito.lib.activity.ESActivity;
import com.obvito.lib.app.ESVersionManager;
import com.obvito.lib.common.connection.ESConnection;
import com.obvito.lib.common.connection.ESJsonConnection;
import com.obvito.lib.common.connection.ESServerConnection;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends ESActivity {
    /**
     * These are static, so they outlive this activity instance and carry the draft into the next
     * time the screen opens in the same process.
     */
    private static String savedFeedback;
    private static String savedContact;

    private TextView submitButton;
    private EditText feedbackInput;
    private EditText contactInput;

    /**
     * Set only in the success callback and read in onDestroy to decide whether the feedback draft
     * is discarded.
     */
    private boolean feedbackSent;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.feedback);

        final TextView captionView = this.findViewById(R.id.tv_caption);
        captionView.setText(R.string.feedback);

        super.setOnClickListener(R.id.back, view -> FeedbackActivity.this.finish());

        submitButton = this.findViewById(R.id.btn_submit);
        feedbackInput = this.findViewById(R.id.et_feedback);
        contactInput = this.findViewById(R.id.et_contact);

        feedbackInput.setText(savedFeedback);
        // TextUtils.isEmpty covers both null and "", so the cursor is moved to the end of restored
        // text only when there is text to restore.
        if (!TextUtils.isEmpty(savedFeedback)) {
            feedbackInput.setSelection(savedFeedback.length());
        }
        contactInput.setText(savedContact);

        feedbackInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
            }

            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
            }

            @Override
            public void afterTextChanged(final Editable s) {
                updateSubmitButton();
            }
        });

        // Each click builds a fresh request from the current field values; the button can only be
        // pressed while updateSubmitButton has it enabled.
        this.setOnClickListener(submitButton, new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                final JSONObject params = ServerRequest.createParams();
                try {
                    params.put("feedback", feedbackInput.getText().toString());
                    params.put("contact", contactInput.getText().toString());

                    final ESAccountManager accountManager = ESAccountManager.sharedInstance;
                    params.put("install_id", accountManager.getDeviceId());
                    params.put("account_id", accountManager.getAccountId());

                    final ESVersionManager versionManager = ESVersionManager.sharedInstance;
                    params.put("install_time", versionManager.getAppInstallTime());
                    params.put("install_version", versionManager.getFirstAppVersionName());
                    params.put("current_version", ESVersionManager.getAppVersionName());

                    params.put("app_id", "pics");
                    params.put("platform", "Android");
                    // Country comes first, then language: a default locale of English in the
                    // United States gives "US-en".
                    params.put("region", Locale.getDefault().getCountry() + "-" + Locale.getDefault().getLanguage());

                    params.put("manufacturer", android.os.Build.MANUFACTURER);
                    params.put("model", android.os.Build.MODEL);
                    params.put("os_version", android.os.Build.VERSION.RELEASE);
                } catch (final JSONException e) {
                }
                final String url = ServerRequest.defaultServerApi() + "/v1/user/feedback";
                final ESServerConnection con = new ESServerConnection(url, ESConnection.HttpMethod.POST, params, new ESJsonConnection.JsonConnectionListener() {
                    @Override
                    public void onConnectionSuccess(final JSONObject connection) {
                        Toast.makeText(FeedbackActivity.this, R.string.feedback_success, Toast.LENGTH_SHORT).show();
                        // The flag must be set before finish() so that the onDestroy which follows
                        // sees it and clears the saved draft.
                        feedbackSent = true;
                        finish();
                    }

                    @Override
                    public void onConnectionFailed(final int httpCode, final boolean needCheckNetwork, final Exception exception) {
                        // On failure the screen stays open with both inputs intact, so the user
                        // can press submit again.
                        Toast.makeText(FeedbackActivity.this, R.string.feedback_failure, Toast.LENGTH_SHORT).show();
                    }
                });
                con.start();
            }
        });

        // Runs once after the draft is restored, because setText happens before the watcher is
        // attached and so triggers no update on its own.
        updateSubmitButton();
    }

    @Override
    protected void onDestroy() {
        // The contact is kept whether or not the feedback was sent, so it is prefilled the next
        // time. The feedback draft is kept only when unsent.
        savedContact = contactInput.getText().toString();
        if (!feedbackSent) {
            savedFeedback = feedbackInput.getText().toString();
        } else {
            savedFeedback = null;
        }
        super.onDestroy();
    }

    private void updateSubmitButton() {
        // The text is not trimmed, so input made only of spaces still enables the button. The
        // contact field plays no part here.
        final boolean enable = !feedbackInput.getText().toString().isEmpty();
        submitButton.setEnabled(enable);
        if (enable) {
            submitButton.setBackgroundResource(R.drawable.primary_solid_button_selector);
            submitButton.setTextColor(Color.WHITE);
        } else {
            submitButton.setBackgroundResource(R.drawable.primary_solid_button_disable);
            submitButton.setTextColor(this.getResources().getColor(com.obvito.lib.R.color.design_third_text));
        }
    }
}
