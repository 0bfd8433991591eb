/*
 * Builds the settings list in code as one vertical LinearLayout: a top spacer, rows for the user
 * agreement, privacy policy, feedback, contact and app version, a flexible spacer, and then a
 * logout row. Each add method builds a SettingsCell and appends it with
 * getMainFrame().addChild(cell, container), so the order of the calls in onCreate is the order on
 * screen. The contact row is added only when its config value is non-empty, and the logout row
 * only when an account is signed in. The version row has three modes: store upgrade, in-app APK
 * download, or up to date. The download mode stores its downloader in a field so that onDestroy
 * can release it.
 */
package com.obvito.pics.settings;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bstoneinfo.pics.R;
import com.obvito.lib.account.ESAccountManager;
import com.obvito.lib.account.ESAccountManager.ESSubAccount;
import com.obvito.lib.account.ESAccountManager.ISignoutResultListener;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.app.ESConfig;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.app.ESVersionManager;
import com.obvito.lib.opensocial.ESSocialAccount;
import com.obvito.lib.opensocial.ESSocialAccount.SocialAccountType;
import com.obvito.lib.ui.activity.CaptionToolbarActivity;
import com.obvito.lib.ui.frame.ESFrame;
import com.obvito.lib.utils.ESApkDownloader;
import com.obvito.lib.utils.ESApkDownloader.ApkDownloadListener;
import com.obvito.lib.utils.ESUtils;
import com.obvito.pics.app.AppConfig;
import com.obvito.pics.main.MainActivity;
import com.obvito.pics.main.UserAgreementActivity;
import com.obvito.pics.profile.LogoutButtonFrame;

public class SettingsActivity extends CaptionToolbarActivity {
    /**
     * All rows are children of this layout, and it is wrapped in the frame that attachFrame
     * installs as the main frame.
     */
    private LinearLayout container;
    /**
     * Stays null unless an upgrade URL exists and the upgrade is not a store upgrade; onDestroy
     * checks for null for that reason.
     */
    private ESApkDownloader apkDownloader;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setCaption(R.string.other_settings);
        container = new LinearLayout(this);
        container.setOrientation(LinearLayout.VERTICAL);
        this.attachFrame(new ESFrame(container));

        container.setBackgroundColor(0xFFF5F5F5);

        {// top spacing.
            final View line = new View(this);
            container.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ESUtils.dip2px(8)));
        }

        addUserAgreementCell();
        addPrivacyPolicyCell();
        addFeedbackCell();
        addContactCell();
        addAppVersionCell();

        {// flexible empty view that pushes the logout cell to the bottom
            final View seperateView = new View(this);
            // A height of 0 with weight 1 makes this view take all space the other rows leave, so
            // the logout row sits at the bottom.
            final LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
            container.addView(seperateView, params);
        }

        addLogoutCell();
    }

    private void addUserAgreementCell() {
        // An icon resource of 0 means SettingsCell adds no icon, because it only shows one when
        // the value is above 0.
        final SettingsCell cell = new SettingsCell(this.getActivityContext(), 0);
        cell.setTitleRes(R.string.settings_user_agreement);
        cell.setClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                ESEventAnalyses.event("user_agreement", "Entry", "Setting");

                final Intent intent = new Intent(SettingsActivity.this, UserAgreementActivity.class);
                // The agreement and privacy rows open the same activity and differ only in these
                // "name" and "title" extras.
                intent.putExtra("name", "user_agreement");
                intent.putExtra("title", SettingsActivity.this.getString(R.string.settings_user_agreement));
                SettingsActivity.this.startActivity(intent);
            }
        });
        this.getMainFrame().addChild(cell, container);
    }

    private void addPrivacyPolicyCell() {
        final SettingsCell cell = new SettingsCell(this.getActivityContext(), 0);
        cell.setTitleRes(R.string.settings_privacy_policy);
        cell.setClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                ESEventAnalyses.event("privacy_policy", "Entry", "Setting");

                final Intent intent = new Intent(SettingsActivity.this, UserAgreementActivity.class);
                intent.putExtra("name", "privacy_policy");
                intent.putExtra("title", SettingsActivity.this.getString(R.string.settings_privacy_policy));
                SettingsActivity.this.startActivity(intent);
            }
        });
        this.getMainFrame().addChild(cell, container);
    }

    private void addFeedbackCell() {
        final SettingsCell cell = new SettingsCell(this.getActivityContext(), 0);
        cell.setTitleRes(R.string.feedback);
        cell.setClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {
                final Intent intent = new Intent(SettingsActivity.this, FeedbackActivity.class);
                SettingsActivity.this.startActivity(intent);
            }
        });
        this.getMainFrame().addChild(cell, container);
    }

    private void addContactCell() {
        // The same key feeds ContactActivity's text, so a null or empty value skips the row and
        // the screen is never opened with nothing to show.
        final String contact = ESConfig.getString("app.contact.setting");
        if (TextUtils.isEmpty(contact)) {
            return;
        }

        final SettingsCell cell = new SettingsCell(this.getActivityContext(), 0);
        cell.setTitleRes(R.string.contact_title);
        cell.setClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(SettingsActivity.this, ContactActivity.class);
                SettingsActivity.this.startActivity(intent);
            }
        });
        this.getMainFrame().addChild(cell, container);
    }

    private void addAppVersionCell() {
        final SettingsCell cell = new SettingsCell(this.getActivityContext(), 0);
        cell.setTitleRes(R.string.settings_app_version);
        final TextView versionView = new TextView(this.getActivityContext());
        versionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        // With an upgrade URL the label turns red and says a new version exists. The click then
        // either opens the market or starts an in-app download, depending on isStoreUpgrade.
        if (AppConfig.hasUpgradeUrl()) {
            versionView.setTextColor(Color.RED);
            versionView.setText(R.string.settings_app_hasnew);
            if (AppConfig.isStoreUpgrade()) {
                cell.setClickListener(this::onUpgradeClicked);
            } else {
                final String url = ESConfig.getString("upgrade", "url");
                // The listener callbacks rewrite the same versionView label, so it shows the
                // latest download state: progress, done, or failed.
                apkDownloader = new ESApkDownloader(url, new ApkDownloadListener() {
                    @Override
                    public void onExist() {
                        ESEventAnalyses.event("UpgradeDownload", "Manual", "Exist");

                        versionView.setText(R.string.settings_app_downloaded);
                    }

                    @Override
                    public void onDownloading() {
                        ESEventAnalyses.event("UpgradeDownload", "Manual", "Downloading");
                    }

                    @Override
                    public void onFail() {
                        ESEventAnalyses.event("UpgradeDownload", "Manual", "Fail");
                        versionView.setText(R.string.settings_app_download_failed);
                    }

                    @Override
                    public void onSuccess() {
                        ESEventAnalyses.event("UpgradeDownload", "Manual", "Success");
                        versionView.setText(R.string.settings_app_downloaded);
                    }

                    @Override
                    public void onProgressing(final float progress) {
                        // Progress is treated as a fraction and rounded to a whole percent before
                        // it replaces "%1". For example, 0.456 gives 45.6 + 0.5 = 46.1, which is
                        // cast to 46.
                        versionView.setText(SettingsActivity.this.getActivityContext().getResources()
                                .getString(R.string.settings_app_download_progress).replace("%1", String.valueOf((int) (progress * 100 + 0.5))));
                    }
                });
                cell.setClickListener(new OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        // The label is set to downloading right after start(), so a listener
                        // callback that runs later replaces it with progress or a result.
                        apkDownloader.start();
                        versionView.setText(R.string.settings_app_downloading);
                        ESEventAnalyses.event("UpgradeDownload", "Manual", "Start");
                    }
                });
                // Fixes the initial label from the downloader's state when the screen opens. A
                // finished download shows as downloaded, and one already running shows as
                // downloading and has start() called without a click.
                if (apkDownloader.isFinished()) {
                    versionView.setText(R.string.settings_app_downloaded);
                } else if (apkDownloader.isDownloading()) {
                    versionView.setText(R.string.settings_app_downloading);
                    apkDownloader.start();
                }
            }
        } else {
            versionView.setTextColor(this.getResources().getColor(com.obvito.lib.R.color.design_second_text));
            final String channelName = ESApplicationHelper.getChannelName();
            // Appends a space and the upper-cased first letter of the channel name, if there is
            // one. For example, version "2.0" with channel "beta" shows "2.0 B", and an empty
            // channel shows just "2.0".
            versionView.setText(ESVersionManager.getAppVersionName() + (TextUtils.isEmpty(channelName) ? "" : " " + channelName.substring(0, 1).toUpperCase()));
            cell.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Up to date, so the click only shows a centered toast and starts nothing.
                    final Toast toast = Toast.makeText(SettingsActivity.this.getActivityContext(), R.string.settings_app_newest, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
                    toast.show();
                }
            });
        }
        // The label is added last, after its text and listeners are set; SettingsCell pins it to
        // the right edge.
        cell.addRightView(versionView);
        this.getMainFrame().addChild(cell, container);
    }

    /**
     * Used as a method reference only in the store-upgrade mode of the version row.
     */
    private void onUpgradeClicked(final View v) {
        MainActivity.openMarket(SettingsActivity.this, "SettingsUpgrade");
    }

    private void addLogoutCell() {
        final ESAccountManager accountManager = ESAccountManager.sharedInstance;
        // Sign-in is checked once while onCreate builds the screen, so a signed-out user gets no
        // logout row at all.
        if (!accountManager.isSignin()) {
            return;
        }

        final LogoutButtonFrame logoutFrame = new LogoutButtonFrame(this);
        logoutFrame.setTitleResource(R.string.settings_logout_title);
        logoutFrame.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final AlertDialog.Builder builder = new AlertDialog.Builder(SettingsActivity.this);
                builder.setTitle(R.string.settings_logout_title);
                builder.setMessage(R.string.settings_logout_confirm);
                // Back cannot cancel the dialog, but setCanceledOnTouchOutside(true) after create
                // lets a touch outside cancel it, which reaches the cancel listener below.
                builder.setCancelable(false);
                builder.setPositiveButton(com.obvito.lib.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ESEventAnalyses.event("Logout", "Action", "Confirm");
                        // The progress dialog cannot be cancelled, so the user waits for the
                        // signout result; each of the two result callbacks dismisses it.
                        final ProgressDialog progressDialog = new ProgressDialog(SettingsActivity.this.getActivityContext());
                        progressDialog.setMessage(SettingsActivity.this.getString(R.string.logouting));
                        progressDialog.setCancelable(false);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.show();

                        final ESAccountManager accountManager = ESAccountManager.sharedInstance;
                        // Read before signout is called and captured by the callback, which uses
                        // it to choose the social logout after a successful signout.
                        final ESSubAccount subAccount = accountManager.getSigninSubAccount();
                        accountManager.signout(new ISignoutResultListener() {
                            @Override
                            public void onSucc() {
                                // Only QQ and Weixin sub-accounts map to a social account type;
                                // for any other type socialType stays null and no social logout
                                // runs.
                                SocialAccountType socialType = null;
                                if (subAccount == ESSubAccount.QQ) {
                                    socialType = ESSocialAccount.SocialAccountType.QQ;
                                } else if (subAccount == ESSubAccount.Weixin) {
                                    socialType = ESSocialAccount.SocialAccountType.Weixin;
                                }
                                if (null != socialType) {
                                    final ESSocialAccount socialAccount = new ESSocialAccount(SettingsActivity.this, socialType);
                                    socialAccount.logout();
                                }
                                progressDialog.dismiss();
                                ESEventAnalyses.event("Logout", "Result", "Succ");
                                MainActivity.startMain(SettingsActivity.this.getActivityContext(), true);
                            }

                            @Override
                            public void onFail() {
                                progressDialog.dismiss();
                                Toast.makeText(SettingsActivity.this.getActivityContext(), R.string.logout_failed, Toast.LENGTH_SHORT).show();
                                ESEventAnalyses.event("Logout", "Result", "Fail");
                            }
                        });
                    }
                });
                builder.setNegativeButton(com.obvito.lib.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The button and the outside-touch cancel path both log the same Cancel
                        // event.
                        ESEventAnalyses.event("Logout", "Action", "Cancel");
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        ESEventAnalyses.event("Logout", "Action", "Cancel");
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(true);
                dialog.show();
            }
        });
        this.getMainFrame().addChild(logoutFrame, container);
    }

    @Override
    protected void onDestroy() {
        // Releases the downloader only when the in-app download mode created it.
        if (null != apkDownloader) {
            apkDownloader.destroy();
        }
        super.onDestroy();
    }
}
