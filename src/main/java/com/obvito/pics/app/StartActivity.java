/*
 * Launch screen that holds back the main screen until the privacy policy prompt and runtime
 * permission requests are settled. onCreate waits for an in-progress app upgrade to finish before
 * calling showPolicyDialog. On a first run the policy layout is shown, and agreeing stores the
 * confirmation and requests storage, phone and location permissions. On later runs
 * requestBasicPermissions may show an explanation dialog, at most once per calendar day. Paths
 * that are not ended by close or disagree reach enterMainScreen, which logs permission status,
 * sets up analytics and ads, starts MainActivity and finishes this activity.
 */
package com.obvito.pics.app;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import ads.ui.AdViewHelper;

import com.obvito.lib.R;
import com.obvito.lib.activity.ESActivity;
import com.obvito.lib.ad.ESAdManager;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.app.ESConfig;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.app.ESVersionManager;
import com.obvito.lib.ui.activity.ESFrameActivity;
import com.obvito.lib.utils.ESUtils;
import com.obvito.pics.main.MainActivity;
import com.obvito.pics.main.UserAgreementActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class StartActivity extends ESFrameActivity
{
    /**
     * Package-private so LearnMoreListener can hide it.
     */
    View policyLayout;
    /**
     * Set in onCreate. While true, logPermissionEvent and logPermissionStatus return without
     * logging.
     */
    private boolean upgradeUser;

    /**
     * isPolicyConfirmed tests only whether this key exists, so storing false still marks the
     * policy screen as seen. commit() writes synchronously.
     */
    static void setPrivacyPolicyConfirmed(boolean isConfirmed)
    {
        ESApplicationHelper.getInstance().getDefaultPreferences().edit().putBoolean("PrivacyPolicyConfirmed", isConfirmed).commit();
    }

    private void showPolicyDialog()
    {
        // Presence of the preference key is enough here, whatever value was stored.
        if(isPolicyConfirmed())
        {// 已经确认过，直接请求权限。
            requestBasicPermissions();
        }
        else
        {// 首次启动时显示隐私政策页面。
            policyLayout.setVisibility(View.VISIBLE);
            String desc = getResources().getString(R.string.start_policy_desc);
            SpannableString ss = new SpannableString(desc);
            // Each call links the first occurrence of its label in desc. If the label is absent,
            // that span is skipped.
            addClickableSpan(desc, ss, R.string.user_agreement_span, "user_agreement");
            addClickableSpan(desc, ss, R.string.privacy_policy_span, "privacy_policy");
            TextView tv_descr = findViewById(R.id.tv_descr);
            tv_descr.setText(ss);
            tv_descr.setMovementMethod(LinkMovementMethod.getInstance());

            // Requested on "agree" without checking which of them are already granted.
            final List<String> basicPermissionList = new ArrayList<>();
            basicPermissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            basicPermissionList.add(Manifest.permission.READ_PHONE_STATE);
            basicPermissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);

            View iv_close = findViewById(R.id.iv_close);
            TextView tv_ok = findViewById(R.id.tv_ok);
            View tv_disagree = findViewById(R.id.tv_disagree);
            // Strict mode shows "agree" plus a "disagree" button and hides the X. Otherwise only
            // the X is shown. Both of those exits finish without storing confirmation, so the
            // policy layout returns on the next launch.
            if(AppConfig.isStrictPolicyMode())
            {
                tv_ok.setText(R.string.agree);
                iv_close.setVisibility(View.GONE);// 严格模式下不显示X按钮，改为显示“不同意”。
                setOnClickListener(tv_disagree, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        logPermissionEvent(true, "Disagree");
                        finish();
                    }
                });
            }
            else
            {
                tv_disagree.setVisibility(View.GONE);
                setOnClickListener(iv_close, new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        logPermissionEvent(true, "Close");
                        finish();
                    }
                });
            }
            setOnClickListener(tv_ok, new View.OnClickListener()
            {// 点击同意按钮后，请求基本权限。
                @Override
                public void onClick(View v)
                {
                    logPermissionEvent(true, AppConfig.isStrictPolicyMode() ? "Agree" : "Continue");
                    policyLayout.setVisibility(View.GONE);
                    // Stored before the request, so the next launch skips the policy layout even
                    // if the permission request is interrupted.
                    setPrivacyPolicyConfirmed(true);
                    // isFirstCheck true routes the events to "FirstCheck_2".
                    requestMissingPermissions(basicPermissionList, true);
                }
            });
        }
    }

    private void enterMainScreen()
    {
        // Below API 23 permissions are granted at install time, so only "<6.0" is logged.
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            logPermissionStatus("<6.0");
        }
        else
        {
            boolean hasStoragePermission = checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            boolean hasPhonePermission = checkSelfPermission(Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED;
            boolean hasLocationPermission = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
            logPermissionStatus(hasStoragePermission ? "Storage_Granted" : "Storage_No");
            logPermissionStatus(hasPhonePermission ? "Phone_Granted" : "Phone_No");
            logPermissionStatus(hasLocationPermission ? "Location_Granted" : "Location_No");
        }
        ESEventAnalyses.init(this);
        initAds();
        MainActivity.launch(this);
        // Removes the start screen so back navigation from MainActivity does not return to it.
        finish();
    }

    /**
     * Sorts each missing permission by shouldShowRequestPermissionRationale. True means an earlier
     * denial that may be explained. False covers both never asked and denied for good, and those
     * permissions are not requested here.
     */
    private void requestBasicPermissions()
    {
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            enterMainScreen();
            return;
        }

        final List<String> alreadyTipRequestList = new ArrayList<>();// 无需向用户说明的权限
        final List<String> needTipRequestList = new ArrayList<>();// 需要向用户说明的权限
        String[] basicPermissionList = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION};
        for(String permissionItem : basicPermissionList)
        {
            if(checkSelfPermission(permissionItem) != PackageManager.PERMISSION_GRANTED)
            {// 未得到权限
                if(shouldShowRequestPermissionRationale(permissionItem))
                {// 权限被拒绝过，可以再次请求
                    needTipRequestList.add(permissionItem);
                    logPermissionStatus("CanAsk" + getPermissionLabel(permissionItem));
                }
                else
                {// 系统不建议再次说明
                    alreadyTipRequestList.add(permissionItem);
                    logPermissionStatus("CannotAsk" + getPermissionLabel(permissionItem));
                }
            }
        }

        // Skips the dialog when nothing needs a rationale, or when ESUtils.isSameDay matches now
        // against the last request time saved by requestMissingPermissions. A missing time reads
        // as 0.
        if(needTipRequestList.isEmpty() || ESUtils.isSameDay(System.currentTimeMillis(), ESApplicationHelper.getInstance().getDefaultPreferences().getLong("basic_permission_request_time", 0)))
        {// 每天只弹一次
            enterMainScreen();
            return;
        }
        // 否则，显示权限说明。

        View permission_layout = LayoutInflater.from(this).inflate(com.bstoneinfo.pics.R.layout.basic_permissions_alert, null);
        TextView tv_storage = permission_layout.findViewById(com.bstoneinfo.pics.R.id.tv_storage_caption);
        TextView tv_phone = permission_layout.findViewById(com.bstoneinfo.pics.R.id.tv_phone_caption);
        TextView tv_location = permission_layout.findViewById(com.bstoneinfo.pics.R.id.tv_location_caption);
        // Config captions replace the layout's default text only when non-empty, after passing
        // through AdViewHelper.toTraditionalIfTaiwanOrHongKong.
        final String permission_storage_text = ESConfig.getString("permission.request.caption.WRITE_EXTERNAL_STORAGE");
        final String permission_phone_text = ESConfig.getString("permission.request.caption.READ_PHONE_STATE");
        final String permission_location_text = ESConfig.getString("permission.request.caption.ACCESS_FINE_LOCATION");
        if(!TextUtils.isEmpty(permission_storage_text))
            tv_storage.setText(AdViewHelper.toTraditionalIfTaiwanOrHongKong(permission_storage_text));
        if(!TextUtils.isEmpty(permission_phone_text))
            tv_phone.setText(AdViewHelper.toTraditionalIfTaiwanOrHongKong(permission_phone_text));
        if(!TextUtils.isEmpty(permission_location_text))
            tv_location.setText(AdViewHelper.toTraditionalIfTaiwanOrHongKong(permission_location_text));

        // Only rows for permissions needing a rationale stay visible. For example, if only phone
        // is listed, the storage and location rows are hidden.
        if(!needTipRequestList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            permission_layout.findViewById(com.bstoneinfo.pics.R.id.storage_layout).setVisibility(View.GONE);
        if(!needTipRequestList.contains(Manifest.permission.READ_PHONE_STATE))
            permission_layout.findViewById(com.bstoneinfo.pics.R.id.phone_layout).setVisibility(View.GONE);
        if(!needTipRequestList.contains(Manifest.permission.ACCESS_FINE_LOCATION))
            permission_layout.findViewById(com.bstoneinfo.pics.R.id.location_layout).setVisibility(View.GONE);
        AlertDialog.Builder builder = new AlertDialog.Builder(this, com.bstoneinfo.pics.R.style.NoBackGroundDialog);
        builder.setCancelable(false);
        final Dialog dialog = builder.create();
        // Not cancelable by back or an outside touch, so one of the dialog's own buttons must move
        // the flow on.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // Set after show(), because AlertDialog installs its own content the first time it is
        // shown.
        dialog.getWindow().setContentView(permission_layout);
        permission_layout.findViewById(R.id.iv_close).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                logPermissionEvent(false, "AlertClose");
                dialog.dismiss();
                // Closing stores false but still requests the permissions. It differs from "next"
                // only in the stored value and the logged action.
                setPrivacyPolicyConfirmed(false);
                requestMissingPermissions(needTipRequestList, false);
            }
        });
        permission_layout.findViewById(R.id.tv_ok).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                logPermissionEvent(false, "AlertNext");
                dialog.dismiss();
                setPrivacyPolicyConfirmed(true);
                requestMissingPermissions(needTipRequestList, false);
            }
        });
        // Shares this dialog and list so the listener can dismiss the dialog and later request the
        // same permissions.
        permission_layout.findViewById(com.bstoneinfo.pics.R.id.tv_more).setOnClickListener(new LearnMoreListener(this, dialog, needTipRequestList));
        logPermissionEvent(false, "AlertShow");
    }

    /**
     * An unknown permission gives "", which suppresses the "Request" event but still logs a bare
     * "Grant" or "Deny".
     */
    private String getPermissionLabel(String permissionItem)
    {
        switch(permissionItem)
        {
            case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                return "Storage";

            case Manifest.permission.READ_PHONE_STATE:
                return "Phone";

            case Manifest.permission.ACCESS_FINE_LOCATION:
                return "Location";
        }
        return "";
    }

    private void initAds()
    {
        ESAdManager.Options options = new ESAdManager.Options();
        // Supplies the "ads" map through a callback rather than as a snapshot.
        options.setConfigCallback(() -> ESConfig.getMap("ads"));
        String channelName = ESApplicationHelper.getChannelName();
        // The channel is passed only when it appears in "ads.supported_channels". Otherwise
        // options keep their default channel.
        if(ESConfig.getList("ads.supported_channels").contains(channelName))
        {
            options.setChannel(channelName);
        }
        ESAdManager.getInstance().init(ESApplicationHelper.getApplication(), options);
        ESAdManager.getInstance().setAnalysisHandler((eventName, params) -> ESEventAnalyses.event(eventName, params));
        ESAdManager.getInstance().registerAdEvent(new ESAdManager.AdEventListener()
        {
            // For placement "p", subPlacement "s" and vendor "v" this gives placement "p",
            // subplacement "p:s" and render "p:v". The subplacement entry is left out when
            // subPlacement is empty.
            private Map<String, String> buildParams(ESAdManager.AdEventParam param)
            {
                Map<String, String> params = new HashMap<>();
                params.put("placement", param.placement);
                if(!TextUtils.isEmpty(param.subPlacement))
                    params.put("subplacement", param.placement + ":" + param.subPlacement);
                params.put("render", param.placement + ":" + param.vendor);
                return params;
            }

            // Only the three image placements are logged. A click on "native_imageslide", for
            // example, logs "AdClick_Slide" with the gender params.
            private void logPlacementEvent(String eventName, ESAdManager.AdEventParam param)
            {
                String placementName;
                if(TextUtils.equals(param.placement, "native_imagelist"))
                    placementName = "List";
                else if(TextUtils.equals(param.placement, "native_imageslide"))
                    placementName = "Slide";
                else if(TextUtils.equals(param.placement, "native_imagesave"))
                    placementName = "Save";
                else
                    return;// 不记录其他事件

                Map<String, String> genderParams = AdViewHelper.getGenderParams();
                ESEventAnalyses.event(eventName + placementName, genderParams);
            }

            private void logWifiEvent(ESAdManager.AdEventParam param, String subEvent)
            {
                // Logs under the ad format a value such as "Fail-v-wifi", built from the
                // sub-event, vendor and current connection.
                ESEventAnalyses.event("Ad_Wifi", param.format, subEvent + "-" + param.vendor + "-" + (ESUtils.isWifiConnected() ? "wifi" : "notwifi"));
            }

            @Override
            public void onClick(ESAdManager.AdEventParam param)
            {
                ESEventAnalyses.event("Ad_Click", buildParams(param));
                logPlacementEvent("AdClick_", param);
            }

            @Override
            public void onClose(ESAdManager.AdEventParam param)
            {
                ESEventAnalyses.event("Ad_Close", buildParams(param));
            }

            @Override
            public void onExpose(ESAdManager.AdEventParam param)
            {
                ESEventAnalyses.event("Ad_Shown", buildParams(param));
                logPlacementEvent("AdShow_", param);
            }

            @Override
            public void onFail(ESAdManager.AdEventParam param)
            {
                ESEventAnalyses.event("Ad_Fail", buildParams(param));
                logWifiEvent(param, "Fail");
            }

            @Override
            public void onReceive(ESAdManager.AdEventParam param, int countIncrease, long duration)
            {
                Map<String, String> params = buildParams(param);
                // Emits one "Ad_Receive" per counted ad, so a countIncrease of 0 or below emits
                // none.
                for(int i = 0; i < countIncrease; ++i)
                    ESEventAnalyses.event("Ad_Receive", params);
                // Buckets duration by thousands: a negative value gives "<0", 3500 gives "3", 9999
                // gives "9", and 10000 or more gives ">9".
                ESEventAnalyses.event("Ad_Receive_Duration", param.format, param.vendor + ":" + (duration < 0 ? "<0" : (duration >= 10000 ? ">9" : String.valueOf(duration / 1000))));
                logWifiEvent(param, "Receive");
            }

            @Override
            public void onRequest(ESAdManager.AdEventParam param)
            {
                ESEventAnalyses.event("Ad_Request", buildParams(param));
                logWifiEvent(param, "Request");
            }

            @Override
            public void onTimeout(ESAdManager.AdEventParam param)
            {
                ESEventAnalyses.event("Ad_Timeout", buildParams(param));
                logWifiEvent(param, "Timeout");
            }
        });
    }

    private boolean isPolicyConfirmed()
    {
        return ESApplicationHelper.getInstance().getDefaultPreferences().contains("PrivacyPolicyConfirmed");
    }

    /**
     * The policy-screen path logs under "FirstCheck_2". The dialog, learn-more page and alert
     * paths log under "OtherCheck_2".
     */
    final void logPermissionEvent(boolean isFirstCheck, String action)
    {
        if(upgradeUser)
            return;// 不记录已升级用户
        if(isFirstCheck)
            ESEventAnalyses.event("SystemPermission", "FirstCheck_2", action);
        else
            ESEventAnalyses.event("SystemPermission", "OtherCheck_2", action);
    }

    private void logPermissionStatus(String state)
    {
        if(upgradeUser)
            return;// 不记录已升级用户
        ESEventAnalyses.event("SystemPermission", "PermissionStatus_2", state);
    }

    /**
     * 请求权限，完成后进入主界面。
     *
     * @param permissions 权限列表
     */
    final void requestMissingPermissions(List<String> permissions, final boolean isFirstCheck)
    {
        // An empty list, or an API level below 23, goes straight to the main screen without a
        // request.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !permissions.isEmpty())
        {
            String[] permissionArray = new String[permissions.size()];
            permissions.toArray(permissionArray);
            // Request code 1. The listener logs a grant or deny for each result before entering
            // the main screen.
            requestPermissions(permissionArray, 1, new ESActivity.RequestPermissionsListener()
            {
                @Override
                public void onResult(int requestCode, String[] permissions, int[] grantResults)
                {
                    // Iterates the arrays passed to the callback, which shadow the method
                    // parameter. Empty arrays log nothing and still enter the main screen.
                    for(int i = 0; i < permissions.length; ++i)
                    {
                        String permissionName = getPermissionLabel(permissions[i]);
                        if(grantResults[i] == PackageManager.PERMISSION_GRANTED)
                            logPermissionEvent(isFirstCheck, "Grant" + permissionName);
                        else
                            logPermissionEvent(isFirstCheck, "Deny" + permissionName);
                    }
                    enterMainScreen();
                }
            });
            // These "Request" events are logged right after the request is issued, before any
            // result arrives.
            for(String x : permissions)
            {
                String permissionName = getPermissionLabel(x);
                if(!TextUtils.isEmpty(permissionName))
                    logPermissionEvent(isFirstCheck, "Request" + permissionName);
            }
            // Saved on every request, first check included, so requestBasicPermissions will not
            // show its dialog again on the same day.
            ESApplicationHelper.getInstance().getDefaultPreferences().edit().putLong("basic_permission_request_time", System.currentTimeMillis()).apply();
        }
        else
            enterMainScreen();
    }

    /**
     * Makes the label found in desc open UserAgreementActivity, with name and label as extras. It
     * is not started for a result and does not advance the permission flow.
     */
    private void addClickableSpan(String desc, SpannableString ss, int sourceResId, final String name)
    {
        final String label = getString(sourceResId);
        int start = desc.indexOf(label);
        if(start < 0)
            return;// 没有找到对应字符
        int end = start + label.length();
        ss.setSpan(new ClickableSpan()
        {
            @Override
            public void onClick(@NonNull View widget)
            {
                Intent intent = new Intent(StartActivity.this, UserAgreementActivity.class);
                intent.putExtra("name", name);
                intent.putExtra("title", label);
                startActivity(intent);
                ESEventAnalyses.event(name, "Entry", "Launch");
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds)
            {
                // Colors the link text without an underline.
                ds.setColor(getResources().getColor(R.color.design_main_color));
                ds.setUnderlineText(false);//取消下划线
            }
        }, start, end, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(com.bstoneinfo.pics.R.layout.activity_start);

        policyLayout = findViewById(R.id.policy_layout);
        final ProgressBar pb = findViewById(R.id.progressbar);
        ESVersionManager versionManager = ESVersionManager.sharedInstance;
        upgradeUser = versionManager.isUpgradeUser();
        // While an upgrade runs, the progress bar stays visible and the policy flow waits for the
        // upgrade-finished notification.
        if(versionManager.isAppUpgrading())
        {
            pb.setVisibility(View.VISIBLE);
            ESApplicationHelper.defaultNotificationCenter.addObserver(this, "obvito.lib.common.APP_UPGRADE_FINISHED", new Observer()
            {
                @Override
                public void update(Observable o, Object arg)
                {
                    pb.setVisibility(View.GONE);
                    showPolicyDialog();
                }
            });
        }
        else
        {
            pb.setVisibility(View.GONE);
            showPolicyDialog();
        }

        Intent intent = getIntent();
        if(intent != null)
        {
            String launchFrom = intent.getStringExtra("LaunchFrom");
            if(!TextUtils.isEmpty(launchFrom))
            {
                // todayFirst is YES when the later of the last background and foreground times
                // falls on a different day from now.
                boolean todayFirst = !ESUtils.isSameDay(Math.max(ESApplicationHelper.getInstance().getLastBackgroundTime(),
                        ESApplicationHelper.getInstance().getLastForegroundTime()), System.currentTimeMillis());
                Map<String, String> params = new HashMap<>();
                params.put("launchFrom", launchFrom);
                params.put("TodayFirst", todayFirst ? "YES" : "NO");
                ESEventAnalyses.event("AppStartByPush", params);
            }
        }
    }

    @Override
    protected boolean isLaunchActivity()
    {
        return true;
    }
}
