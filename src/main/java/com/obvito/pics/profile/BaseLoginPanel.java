/*
 * Base frame for login panels that runs a social login through Weixin or QQ and then signs the
 * user in to the app account. A click on one of the two buttons wired in onLoad calls
 * startSocialLogin, which shows a progress dialog, creates a social account and starts its login.
 * On success the social auth and user info go to the shared account manager, whose result drives
 * the subclass hooks onLoginSucceeded and onLoginFailed. The socialAccount and progressDialog
 * fields hold the attempt in flight and are released on cancel, on each result and in destroy,
 * while analytics events tagged with fromTag mark each stage.
 */
package com.obvito.pics.profile;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.bstoneinfo.pics.R;
import com.obvito.lib.account.ESAccountManager;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.opensocial.ESSocialAccount;
import com.obvito.lib.opensocial.ESSocialAction;
import com.obvito.lib.ui.frame.ESFrame;

public abstract class BaseLoginPanel extends ESFrame {

    /**
     * Sent with each analytics event in this class, so events can be grouped by where the login
     * was opened from.
     */
    private String fromTag;
    /**
     * Dialog for the running attempt; null when none is showing.
     */
    private ProgressDialog progressDialog;
    /**
     * Social account of the current attempt; a new click replaces it.
     */
    private ESSocialAccount socialAccount;

    protected BaseLoginPanel(Context context, String fromTag, int layoutId) {
        super(context, layoutId);
        this.fromTag = fromTag;
    }

    /**
     * Clears the field after dismissing, so a later call, such as from destroy after a result
     * callback, does nothing.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    private void startSocialLogin(final ESSocialAccount.SocialAccountType type) {
        ESEventAnalyses.event("OpenLogin", "ClickLoginButton", fromTag);
        // Releases the account of an earlier attempt before the field is overwritten below.
        if (socialAccount != null)
            socialAccount.destroy();
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage(getContext().getString(R.string.logining));
        // Outside touches don't cancel, but the back key still can, which runs the cancel listener
        // below.
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Cancelling abandons the attempt by destroying the social account; neither
                // subclass hook is called.
                if (socialAccount != null) {
                    socialAccount.destroy();
                    socialAccount = null;
                }
            }
        });
        progressDialog.show();
        socialAccount = new ESSocialAccount(getActivity(), type);
        socialAccount.setResponseListener(new ESSocialAction.ActionResponseListener() {
            @Override
            public void succ() {
                ESAccountManager.ESSubAccount subAccount;
                // Maps the social type to the account manager's sub-account; any other type
                // returns without signing in.
                if (type == ESSocialAccount.SocialAccountType.QQ)
                    subAccount = ESAccountManager.ESSubAccount.QQ;
                else if (type == ESSocialAccount.SocialAccountType.Weixin)
                    subAccount = ESAccountManager.ESSubAccount.Weixin;
                else
                    return;
                ESEventAnalyses.event("OpenLogin", "RequestLogin", fromTag);
                // Second step: the social auth and user info are exchanged for an app sign-in, and
                // the dialog stays up until this result arrives.
                ESAccountManager.sharedInstance.signin(subAccount,
                        socialAccount.getAuthInfo(),
                        socialAccount.getUserInfo(), new ESAccountManager.ISigninResultListener() {
                            @Override
                            public void onSucc() {
                                dismissProgressDialog();
                                onLoginSucceeded();
                                ESEventAnalyses.event("OpenLogin", "LoginSucc", fromTag);
                            }

                            @Override
                            public void onFail() {
                                dismissProgressDialog();
                                Toast.makeText(getContext(), R.string.login_failed, Toast.LENGTH_SHORT).show();
                                // The toast comes first, then the subclass hook; subclasses need
                                // not show their own failure message.
                                onLoginFailed();
                            }
                        });
            }

            @Override
            public void fail(Object error) {
                // Social login failed before the app sign-in; the error is compared as a string,
                // and only the not-installed error names the social app, put in place of %s in the
                // template.
                dismissProgressDialog();
                if (TextUtils.equals(String.valueOf(error), "com.obvito.lib.opensocial.ERROR_APP_NOT_INSTALLED")) {
                    String pattern = getContext().getString(R.string.login_app_not_install);
                    String message = pattern.replace("%s", socialAccount.getSocialAppName());
                    Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
                } else
                    Toast.makeText(getContext(), R.string.login_failed, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void cancel() {
                // Cancelled inside the social flow: the dialog closes without a toast and without
                // calling either hook.
                dismissProgressDialog();
            }
        });
        socialAccount.login();
    }

    @Override
    public void destroy() {
        // Releases any attempt still running when the frame is torn down, then the dialog, before
        // the parent's teardown.
        if (socialAccount != null) {
            socialAccount.destroy();
            socialAccount = null;
        }
        dismissProgressDialog();
        super.destroy();
    }

    @Override
    protected void onLoad() {
        super.onLoad();
        // Each button starts the same flow with its own social type.
        setOnClickListener(R.id.login_weixin, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSocialLogin(ESSocialAccount.SocialAccountType.Weixin);
            }
        });
        setOnClickListener(R.id.login_qq, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSocialLogin(ESSocialAccount.SocialAccountType.QQ);
            }
        });
        ESEventAnalyses.event("OpenLogin", "ShowLoginDialog", fromTag);
    }

    /**
     * Called after the app sign-in succeeds, once the dialog is closed.
     */
    protected abstract void onLoginSucceeded();
    protected abstract void onLoginFailed();
}
