/*
 * Bottom sign-in prompt built on the social login frame that reports one boolean result to a
 * caller's callback. The static show method first checks sign-in state and a per-tag don't-remind
 * preference, answering at once without a panel when either applies, and otherwise adds the panel
 * to the activity's main panel. With a tag the close icon is hidden and two buttons appear: one
 * stores the don't-remind flag and dismisses, the other only dismisses. The callback fires from
 * destroy with whether login succeeded, whichever control closed the panel.
 */
package com.obvito.pics.profile;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bstoneinfo.pics.R;
import com.obvito.lib.account.ESAccountManager;
import com.obvito.lib.activity.ESPanelActivity;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.panel.ESPanel;

public class SignInPromptPanel extends BaseLoginPanel {

    public interface SignInCallback {
        void onResult(boolean succ);
    }

    private SignInCallback callback;
    /**
     * Set only by onLoginSucceeded and read in destroy.
     */
    private boolean loginSucceeded = false;

    private SignInPromptPanel(Context context, String from, String remindTag, String description, SignInCallback callback) {
        super(context, from, R.layout.bottom_login);
        this.callback = callback;
        // The back key dismisses the panel.
        setBackActionType(ESPanel.BackActionType.DISMISS);

        View.OnClickListener dismissListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        };

        if (!TextUtils.isEmpty(description))
            ((TextView) findViewById(R.id.tv_description)).setText(description);
        // remindTag arrives already prefixed by show; when it is empty, no reminder buttons are
        // offered, only the close icon.
        if (TextUtils.isEmpty(remindTag)) {
            setOnClickListener(com.obvito.lib.R.id.iv_close, dismissListener);
            findViewById(R.id.button_layout).setVisibility(View.GONE);
        } else {
            findViewById(com.obvito.lib.R.id.iv_close).setVisibility(View.GONE);
            setOnClickListener(R.id.tv_no, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Writes the flag that show reads, so later calls with the same tag answer
                    // false at once without a prompt.
                    ESApplicationHelper.getInstance().getDefaultPreferences().edit().putBoolean(remindTag, true).commit();
                    dismiss();
                }
            });
            setOnClickListener(R.id.tv_again, dismissListener);
        }
        // A tap on the area above the sheet also dismisses.
        setOnClickListener(com.obvito.lib.R.id.topArea, dismissListener);
    }

    // Skips the prompt when already signed in or when reminders for this tag were turned off
    public static void show(ESPanelActivity activity, ViewGroup container, String from, String tag, String description, SignInCallback callback) {
        if (ESAccountManager.sharedInstance.isSignin()) {
            if (callback != null)
                callback.onResult(true);
            return;
        }
        String remindTag = null;
        if (!TextUtils.isEmpty(tag)) {
            // For example, tag "follow" gives the preference key no_remind_signin_follow.
            remindTag = "no_remind_signin_" + tag;
            if (ESApplicationHelper.getInstance().getDefaultPreferences().getBoolean(remindTag, false)) {
                if (callback != null)
                    callback.onResult(false);
                return;
            }
        }

        activity.getMainPanel().addChild(new SignInPromptPanel(activity, from, remindTag, description, callback), container);
    }

    public static void showOnRoot(ESPanelActivity activity, String from, String tag, String description, SignInCallback callback) {
        // Same as show, with the main panel's root view as container.
        show(activity, activity.getMainPanel().getRootView(), from, tag, description, callback);
    }

    @Override
    public void destroy() {
        // Reports false unless onLoginSucceeded ran before teardown.
        if (callback != null)
            callback.onResult(loginSucceeded);
        super.destroy();
    }

    @Override
    protected void onLoginSucceeded() {
        loginSucceeded = true;
        // The flag is set before dismissing, so a destroy after it reports true.
        dismiss();
    }

    /**
     * Failure keeps the prompt open for another try; the base class has already shown a toast.
     */
    @Override
    protected void onLoginFailed() {
    }
}
