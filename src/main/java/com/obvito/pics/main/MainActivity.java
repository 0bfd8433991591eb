/*
 * Hosts the app's three tabs and its app-wide startup work. onCreate may show the splash, builds
 * the tabs in setupTabs (which then runs handleStartup for the sign-in prompt, upgrade check or
 * rate prompt), logs basic analytics and installs static hooks on the server and API connection
 * classes that route invalid-account and 401 errors to ForceSignoutActivity. hookOwner records
 * which instance installed those hooks so only that instance clears them. checkUpgrade reads the
 * "upgrade" config and SharedPreferences flags to start a download, show a forced or optional
 * alert, or do nothing, and reruns whenever the app config changes.
 */
package com.obvito.pics.main;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ArrayAdapter;

import androidx.appcompat.app.AlertDialog;

import app.category.CategoryFrame;
import app.rewards.RewardsDialog;
import ads.ui.ShareHelper;

import com.bstoneinfo.pics.R;
import com.obvito.lib.account.ESAccountManager;
import com.obvito.lib.ad.ESAdObject;
import com.obvito.lib.ad.ESNativeAdLoader;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.app.ESConfig;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.app.ESVersionManager;
import com.obvito.lib.common.connection.ESFileConnection;
import com.obvito.lib.common.connection.ESServerConnection;
import com.obvito.lib.connection.ESApiConnection;
import com.obvito.lib.ui.activity.ESFrameActivity;
import com.obvito.lib.ui.frame.ESFrame;
import com.obvito.lib.ui.frame.ESTabFrame;
import com.obvito.lib.utils.ESApkDownloader;
import com.obvito.lib.utils.ESFileUtils;
import com.obvito.lib.utils.ESUtils;
import com.obvito.pics.app.PicsApplication;
import com.obvito.pics.app.AppConfig;
import com.obvito.pics.app.Callback;
import com.obvito.pics.profile.SignInPromptPanel;
import com.obvito.pics.profile.ProfileFolderFrame;
import com.obvito.pics.recommend.home.RecommendHomeFrame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class MainActivity extends ESFrameActivity {
    /**
     * Assigned in setupTabs; updateProfileBadge reads it and profileFrame, so badge updates must
     * not run before setupTabs.
     */
    private ESTabFrame tabFrame;
    private ProfileFolderFrame profileFrame;
    /**
     * Holds at most one upgrade download per activity: every start site checks for null first, and
     * onDestroy destroys it.
     */
    private ESApkDownloader apkDownloader;
    /**
     * Static because the hooks it guards are static; it names the instance that installed them
     * last.
     */
    private static MainActivity hookOwner;

    /**
     * Called from the API connection hook off the UI thread, so the sign-out is posted with
     * runOnUiThread. Returns true only for meta code 401.
     */
    private boolean handleUnauthorized(ESApiConnection connection) {
        if (connection.getMetaCode() == 401) {
            runOnUiThread(() -> handleAccountInvalid(connection));
            return true;
        }
        return false;
    }

    private void applyStatusBar(boolean signined) {
        ESUtils.setStatusBarColor(this, Color.WHITE);
    }

    /**
     * ESUtils.openMarket returns null on success or the exception it hit, which is logged as text
     * in the result event.
     */
    public static void openMarket(Activity activity, String from) {
        ESEventAnalyses.event("OpenMarket", "From", from);
        Exception ret = ESUtils.openMarket(activity);
        if (ret == null) {
            ESEventAnalyses.event("OpenMarket", "result", "Succ");
        } else {
            ESEventAnalyses.event("OpenMarket", "result", "Fail - " + ret);
        }
    }

    private void openMarketFrom(String from) {
        openMarket(this, from);
    }

    /**
     * CLEAR_TASK makes the new main screen the only activity in its task; skipSplash is read back
     * as EXTRA_NO_SPLASH in onCreate.
     */
    public static void startMain(Context context, boolean skipSplash) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("EXTRA_NO_SPLASH", skipSplash);
        context.startActivity(intent);
    }

    /**
     * A sign-in launch shows the prompt and skips both the upgrade check and the rate alert.
     * Otherwise a shown upgrade dialog returns early, so the rate alert runs only when
     * checkUpgrade returned false.
     */
    private void handleStartup() {
        if (getIntent().getBooleanExtra("EXTRA_SIGNIN", false)) {
            SignInPromptPanel.showOnRoot(this, "ProfileHead", null, null, this::applyStatusBar);
        } else {
            if (checkUpgrade()) {
                return;
            }
            if (MarketRateAlertManager.getInstance().show(this)) {
            }
        }
    }

    public static void launch(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        context.startActivity(intent);
    }

    /**
     * Unlike startMain, adds no task flags; it always skips the splash and asks handleStartup to
     * show the sign-in prompt.
     */
    public static void startMainForSignin(Context context) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("EXTRA_SIGNIN", true);
        intent.putExtra("EXTRA_NO_SPLASH", true);
        context.startActivity(intent);
    }

    /**
     * Returns true in every case, whether or not a sign-out screen was started;
     * ForceSignoutActivity.start checks the sign-in state again.
     */
    private boolean forceSignoutIfSignedIn(String error, JSONObject metaInfo) {
        if (ESAccountManager.sharedInstance.isSignin()) {
            ForceSignoutActivity.start(this, error, metaInfo);
        }
        return true;
    }

    /**
     * The profile tab is the last one, so with three tabs the badge goes on index 2.
     */
    private void updateProfileBadge() {
        tabFrame.setBadge(tabFrame.getTabCount() - 1, profileFrame.getBadgeCount());
    }

    /**
     * Returns true only when an upgrade dialog was shown, which tells handleStartup to skip the
     * rate alert.
     */
    private boolean checkUpgrade() {
        // The profile badge is refreshed whenever an upgrade URL exists, before and regardless of
        // the checks below.
        if (AppConfig.hasUpgradeUrl()) {
            updateProfileBadge();
        }
        if (!ESConfig.exists("upgrade")) {
            return false;
        }
        final boolean isMarketUrl = AppConfig.isStoreUpgrade();
        final String downloadUrl = ESConfig.getString("upgrade", "url");
        // A direct-download upgrade needs a URL; store upgrades open the market and need none.
        if (!isMarketUrl && TextUtils.isEmpty(downloadUrl)) {
            return false;
        }

        final ESApkDownloader.ApkDownloadListener apkDownloadListener = new ESApkDownloader.ApkDownloadListener() {
            @Override
            public void onDownloading() {
                ESEventAnalyses.event("UpgradeDownload", "Label", "Downloading");
            }

            @Override
            public void onProgressing(float progress) {
            }

            @Override
            public void onSuccess() {
                ESEventAnalyses.event("UpgradeDownload", "Label", "Success");
            }

            @Override
            public void onFail() {
                ESEventAnalyses.event("UpgradeDownload", "Label", "Fail");
            }

            @Override
            public void onExist() {
                ESEventAnalyses.event("UpgradeDownload", "Label", "Exist");
            }
        };
        final SharedPreferences preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        // Once a direct-download upgrade was confirmed, later checks restart the download silently
        // with no alert and return false. Store upgrades never take this path, so they can alert
        // again.
        if (!isMarketUrl && preferences.getBoolean("UpgradeDidConfirm", false)) {
            if (apkDownloader == null) {
                apkDownloader = new ESApkDownloader(downloadUrl, apkDownloadListener);
                apkDownloader.start();
            }
            return false;
        }

        long lastAlertTime = preferences.getLong("LastUpgradeCheckTime", 0);
        // 20 hours is 72,000,000 ms; an alert answered 10 hours ago (36,000,000 ms) is therefore
        // not shown again yet.
        if (System.currentTimeMillis() - lastAlertTime < 20 * 60 * 60 * 1000) {
            return false;
        }

        // A non-empty forceAlert wins over the optional alert and offers only a confirm button. It
        // does not store LastUpgradeCheckTime, so only an earlier optional alert's timestamp can
        // hold it back.
        String forceAlert = ESConfig.getString("upgrade", "forceAlert");
        if (!TextUtils.isEmpty(forceAlert)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(ESApplicationHelper.getInstance().getAppName()).setMessage(forceAlert).setPositiveButton(ESUtils.getResourceStringByName("ok"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ESEventAnalyses.event("Upgrade_Confirm", "Label", "Force");
                    // commit writes synchronously, so the flag is on disk before the download or
                    // market visit starts.
                    preferences.edit().putBoolean("UpgradeDidConfirm", true).commit();
                    if (isMarketUrl) {
                        openMarketFrom("Upgrade");
                    } else {
                        if (apkDownloader == null) {
                            apkDownloader = new ESApkDownloader(downloadUrl, apkDownloadListener);
                            apkDownloader.start();
                        }
                    }
                }
            }).show();
            return true;
        } else {
            String alert = ESConfig.getString("upgrade", "alert");
            if (TextUtils.isEmpty(alert)) {
                return false;
            }

            PackageInfo packageInfo;
            try {
                packageInfo = ESApplicationHelper.getContext().getPackageManager().getPackageInfo(getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
            // The "[CurrentVersion]" token in the alert text is replaced by the installed
            // versionName; if package info cannot be read, no alert is shown.
            alert = alert.replace("[CurrentVersion]", packageInfo.versionName);

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(ESApplicationHelper.getInstance().getAppName()).setMessage(alert).setPositiveButton(ESUtils.getResourceStringByName("ok"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ESEventAnalyses.event("Upgrade_Confirm", "Label", "OK");
                    preferences.edit().putBoolean("UpgradeDidConfirm", true).commit();
                    // OK and Cancel both store the time, starting the 20-hour quiet window; only
                    // OK also sets the confirm flag.
                    preferences.edit().putLong("LastUpgradeCheckTime", System.currentTimeMillis()).commit();
                    if (isMarketUrl) {
                        openMarketFrom("Upgrade");
                    } else {
                        if (apkDownloader == null) {
                            apkDownloader = new ESApkDownloader(downloadUrl, apkDownloadListener);
                            apkDownloader.start();
                        }
                    }
                }
            }).setNegativeButton(ESUtils.getResourceStringByName("cancel"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ESEventAnalyses.event("Upgrade_Confirm", "Label", "Cancel");
                    preferences.edit().putLong("LastUpgradeCheckTime", System.currentTimeMillis()).commit();
                }
            }).show();
            return true;
        }
    }

    /**
     * The title, icon and frame arrays are matched by index, and the profile frame must stay last
     * for updateProfileBadge.
     */
    private void setupTabs() {
        RecommendHomeFrame homeFrame = new RecommendHomeFrame(this);
        CategoryFrame categoryFrame = new CategoryFrame(this);
        profileFrame = new ProfileFolderFrame(this);
        final int[] titles = new int[]{R.string.tab_home, R.string.tab_category, R.string.tab_profile};
        final int[] icons = new int[]{R.drawable.ic_tab_home, R.drawable.ic_tab_category, R.drawable.ic_tab_profile};
        final ESFrame[] frames = new ESFrame[]{homeFrame, categoryFrame, profileFrame};
        tabFrame = new ESTabFrame(this, frames, icons, titles, getResources().getColor(com.obvito.lib.R.color.design_third_text), getResources().getColor(com.obvito.lib.R.color.design_main_color));
        tabFrame.setOnSelectListener(new ESTabFrame.OnSelectListener() {
            @Override
            public void onSelect(int index, int last) {
                // On each tab switch the newly selected frame gets onComplete if it implements
                // Callback; the first tab gets the same call directly after the frames are
                // attached.
                if (frames[index] instanceof Callback) {
                    ((Callback) frames[index]).onComplete();
                }
            }
        });
        ESFrame rootFrame = new ESFrame(this);
        rootFrame.addChild(tabFrame);
        attachFrame(rootFrame);

        if (frames[0] instanceof Callback) {
            ((Callback) frames[0]).onComplete();
        }

        // Preload AppShare Image
        for (String imageUrl : ESConfig.<String>getList("opensocial", "app_share", "image")) {
            // The cache file name is the MD5 of the URL under the appshare folder, so a repeated
            // URL always maps to the same file.
            String destFile = ESFileUtils.getFileFolder() + "appshare/" + ESUtils.getMD5(imageUrl);
            PicsApplication.connectionPool.addConnection(new ESFileConnection(imageUrl, destFile, null));
        }

        // Runs after tabFrame and profileFrame exist, because checkUpgrade may update the profile
        // badge.
        handleStartup();

        // A config change reruns the upgrade check; its return value is ignored here, so no rate
        // alert follows.
        ESApplicationHelper.defaultNotificationCenter.addObserver(this, "obvito.lib.common.APP_CONFIG_CHANGED", new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                checkUpgrade();
            }
        });
        ESEventAnalyses.event("language", "Label",
                Locale.getDefault().getLanguage() + "-" + Locale.getDefault().getCountry());

        // Any PROFILE_BADGE_CHANGED notice on the tab frame recomputes the badge; the direct call
        // below sets its first value.
        tabFrame.addObserver("PROFILE_BADGE_CHANGED", (observable, o) -> onProfileBadgeChanged(observable, o));
        updateProfileBadge();
    }

    private void onProfileBadgeChanged(Observable observable, Object o) {
        updateProfileBadge();
    }

    private void handleAccountInvalid(ESApiConnection connection) {
        forceSignoutIfSignedIn(connection.getMetaMessage(), connection.getMetaInfo());
    }

    private void rateOnExit() {
        openMarketFrom("Exit");
    }

    /**
     * Installed as the server connection's invalid-account hook in onCreate.
     */
    private boolean onAccountInvalid(String error, JSONObject metaInfo) {
        return forceSignoutIfSignedIn(error, metaInfo);
    }

    /**
     * The menu is built only when the base class returns false; this override then always reports
     * the back press as handled.
     */
    @Override
    protected boolean showExitMenu() {
        if (!super.showExitMenu()) {
            List<String> itemNames = new ArrayList<>();
            // Names and actions are added in the same order, so the dialog's item index picks the
            // matching action even when the optional rate item is left out.
            final List<Runnable> itemRunnables = new ArrayList<Runnable>();

            itemNames.add(getResources().getString(R.string.exit_menuitem_finish));
            itemRunnables.add(new Runnable() {
                @Override
                public void run() {
                    ESEventAnalyses.event("ExitMenu", "Label", "Finish");
                    finish();
                }
            });
            if (ESConfig.getBoolean(false, "app.show_exit_rate")) {
                ESEventAnalyses.event("OpenMarket", "Entry", "ExitShow");
                itemNames.add(getResources().getString(R.string.exit_menuitem_rate));
                itemRunnables.add(() -> {
                    rateOnExit();
                });
            } else {
                ESEventAnalyses.event("OpenMarket", "Entry", "ExitHide");
            }

            itemNames.add(getResources().getString(R.string.exit_menuitem_share));
            itemRunnables.add(new Runnable() {
                @Override
                public void run() {
                    ESEventAnalyses.event("ExitMenu", "Label", "ShareApp");
                    ESEventAnalyses.event("AppExitShare", "Entry", "BackExit");
                    ShareHelper.showShareDialog(MainActivity.this);
                }
            });

            // Only the label depends on whether ads are enabled; both variants open the same
            // rewards dialog.
            int userRewards = ESAdObject.isAdEnable() ? R.string.exit_menuitem_userrewards_for_adfree : R.string.exit_menuitem_userrewards_for_normal;
            itemNames.add(getResources().getString(userRewards));
            itemRunnables.add(new Runnable() {
                @Override
                public void run() {
                    new RewardsDialog(MainActivity.this).show();
                    ESEventAnalyses.event("UserRewards", "From", "ExitMenu");
                }
            });

            itemNames.add(getResources().getString(R.string.exit_menuitem_cancel));
            itemRunnables.add(new Runnable() {
                @Override
                public void run() {
                    ESEventAnalyses.event("ExitMenu", "Label", "Continue");
                }
            });
            // ArrayAdapter takes an array, so the names are copied in list order to keep indices
            // aligned with itemRunnables.
            String[] names = new String[itemNames.size()];
            for (int i = 0; i < itemNames.size(); i++) {
                names[i] = itemNames.get(i);
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(ESApplicationHelper.getInstance().getAppName());
            prepareExitMenu();

            builder.setAdapter(new ArrayAdapter<String>(this, R.layout.exit_alert_listitem, names), (dialog, which) -> {
                // An index past the action list is only logged.
                if (which >= itemRunnables.size()) {
                    ESEventAnalyses.event("ExitMenu", "Label", "OverLimit");
                } else {
                    itemRunnables.get(which).run();
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    ESEventAnalyses.event("ExitMenu", "Label", "Cancel");
                }
            }).show();
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The splash shows unless EXTRA_NO_SPLASH is set; the observer below shows it again with
        // false each time the app returns to the foreground.
        if (!getIntent().getBooleanExtra("EXTRA_NO_SPLASH", false)) {
            SplashActivity.launch(this, true);
        }

        ESApplicationHelper.defaultNotificationCenter.addObserver(this, "obvito.lib.common.APP_ENTER_FOREGROUND", new Observer() {
            @Override
            public void update(Observable observable, Object data) {
                SplashActivity.launch(MainActivity.this, false);
            }
        });

        setupTabs();

        Map<String, String> param = new HashMap<>();
        param.put("InstallVersion", ESVersionManager.sharedInstance.getFirstAppVersionName());
        // Reads the app name from the label resource; any failure only leaves AppName out of the
        // event.
        try {
            PackageManager packageManager = getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getPackageInfo(getPackageName(), 0).applicationInfo;
            int labelRes = applicationInfo.labelRes;
            String appName = getResources().getString(labelRes);
            param.put("AppName", appName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        ESEventAnalyses.event("AppBasic", param);

        // Both hooks are static, so the most recently created instance replaces any earlier ones
        // and records itself in hookOwner.
        ESServerConnection.setAccountInvalidHook((error, metaInfo) -> onAccountInvalid(error, metaInfo));
        ESApiConnection.setMetaCodeErrorSubThreadHook((connection) -> handleUnauthorized(connection));
        hookOwner = this;
    }

    @Override
    protected void onDestroy() {
        if (apkDownloader != null) {
            apkDownloader.destroy();
        }
        // Clears the hooks only if this instance installed them last, so destroying an older
        // instance does not remove a newer one's hooks.
        if (hookOwner == this) {
            ESServerConnection.setAccountInvalidHook(null);
            ESApiConnection.setMetaCodeErrorSubThreadHook(null);
            hookOwner = null;
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume preloads the three named native ad slots.
        ESNativeAdLoader.get("native_main").preload(this);
        ESNativeAdLoader.get("native_keywords").preload(this);
        ESNativeAdLoader.get("native_imagelist").preload(this);
    }
}
