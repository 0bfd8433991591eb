/*
 * Runs the launch screen: once the panel loads, it waits for any app upgrade to finish, then
 * either closes at once when the consent key is already stored or shows the agreement text with
 * tappable links and agree or refuse controls. Accepting stores the consent key, hides the consent
 * block and closes; refusing or closing finishes the hosting activity. Every closing path calls
 * the subclass hook onClosed and then dismisses the panel. The strict config flag chooses between
 * an explicit agree and disagree pair and a plain continue and close pair.
 */
package com.obvito.lib.panel;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.obvito.lib.activity.ESWebActivity;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.app.ESConfig;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.app.ESVersionManager;
import com.obvito.lib.appbase.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * 启动面板，首次启动时显示用户协议与隐私政策
 */
public abstract class ESStartPanel extends ESPanel {

    private final View policyLayout;
    private final boolean strictMode;
    private String privacyPolicyUrl;
    private String userAgreementUrl;

    /**
     * 构造
     *
     * @param context 上下文
     */
    public ESStartPanel(Context context) {
        super(context, R.layout.start_panel);
        ESVersionManager.sharedInstance.isUpgradeUser();

        policyLayout = findViewById(R.id.policy_layout);

        // Both document links share one base built from the app code, so each app gets its own
        // agreement and policy pages.
        String rootUrl = "http://www.apps.example/app/" + ESApplicationHelper.getAppCode();
        userAgreementUrl = rootUrl + "/user_agreement.html";
        privacyPolicyUrl = rootUrl + "/privacy_policy.html";

        // Read once here; false unless the config key sets it.
        strictMode = ESConfig.getBoolean(false, "app.welcome.strict");
    }

    private void onPolicyAlreadyConfirmed() {
        closePanel();
    }

    /**
     * Only the presence of the key is checked, not the boolean stored under it.
     */
    private boolean isPolicyConfirmed() {
        SharedPreferences pref = ESApplicationHelper.getInstance().getDefaultPreferences();
        return pref.contains("PrivacyPolicyConfirmed");
    }

    private void onDisagreeClick(View v) {
        logPolicyEvent(true, "Disagree");
        getActivity().finish();
    }

    private void onCloseClick(View v) {
        logPolicyEvent(true, "Close");
        getActivity().finish();
    }

    private void onAgreeClick(List<String> permissions, View v) {
        logPolicyEvent(true, strictMode ? "Agree" : "Continue");
        policyLayout.setVisibility(View.GONE);
        savePolicyConfirmed(true);
        onPermissionsChecked(permissions, true);
    }

    /**
     * Every caller shown passes true, so events land under the FirstCheck category with the
     * clicked action.
     */
    private void logPolicyEvent(boolean isFirstTime, String action) {
        ESEventAnalyses.event("SystemPermission", isFirstTime ? "FirstCheck" : "OtherCheck", action);
    }

    private void onPermissionsChecked(List<String> permissions, boolean grant) {
        closePanel();
    }

    /**
     * 免责声明中添加链接
     *
     * @param text     免责声明内容
     * @param spannable
     * @param linkHint 链接文字
     * @param title    链接标题
     * @param url      链接网址
     */
    private void addPolicyLink(String text, SpannableString spannable, String linkHint, final String title, final String url) {
        // Only the first occurrence of the hint is linked; when the hint is absent the description
        // stays plain.
        int pos = text.indexOf(linkHint);
        if (pos < 0) return;

        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                ESWebActivity.start(ESStartPanel.this.getContext(), title, url);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                ds.setColor(ESStartPanel.this.getContext().getResources().getColor(R.color.design_main_color));
                ds.setUnderlineText(false);
            }
        }, pos, pos + linkHint.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
    }

    private static void savePolicyConfirmed(boolean confirm) {
        SharedPreferences pref = ESApplicationHelper.getInstance().getDefaultPreferences();
        // commit writes synchronously, so the key is stored before the panel closes.
        pref.edit().putBoolean("PrivacyPolicyConfirmed", confirm).commit();
    }

    private void showPolicy() {
        if (isPolicyConfirmed()) {
            onPolicyAlreadyConfirmed();
            return;
        }

        policyLayout.setVisibility(View.VISIBLE);

        String appName = ESApplicationHelper.getAppName();

        TextView titleView = (TextView) findViewById(R.id.tv_title);
        // The %appname% placeholder is replaced before links are placed, so link offsets refer to
        // the final text.
        titleView.setText(getContext().getResources().getString(R.string.start_policy_title).replace("%appname%", appName));

        String descString = getContext().getResources().getString(R.string.start_policy_desc).replace("%appname%", appName);
        SpannableString descStringSpan = new SpannableString(descString);
        addPolicyLink(descString, descStringSpan, getContext().getString(R.string.user_agreement_span),
                getContext().getString(R.string.user_agreement_title), userAgreementUrl);
        addPolicyLink(descString, descStringSpan, getContext().getString(R.string.privacy_policy_span),
                getContext().getString(R.string.privacy_policy_title), privacyPolicyUrl);
        TextView descView = (TextView) findViewById(R.id.tv_descr);
        descView.setText(descStringSpan);
        // Without this movement method the clickable spans would be drawn but would not respond to
        // taps.
        descView.setMovementMethod(LinkMovementMethod.getInstance());

        List<String> permissions = new ArrayList<>();
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        permissions.add(Manifest.permission.READ_PHONE_STATE);
        permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);

        View closeView = findViewById(R.id.iv_close);
        TextView okButton = (TextView) findViewById(R.id.tv_ok);
        View disagreeView = findViewById(R.id.tv_disagree);
        // In strict mode the button reads agree, the close icon is hidden and disagree finishes
        // the activity; otherwise disagree is hidden and the close icon finishes it. Either way
        // the activity ends without saving consent, so the policy shows again next launch.
        if (strictMode) {
            okButton.setText(R.string.agree);
            closeView.setVisibility(View.GONE);
            setOnClickListener(disagreeView, v -> onDisagreeClick(v));
        } else {
            disagreeView.setVisibility(View.GONE);
            setOnClickListener(closeView, v -> onCloseClick(v));
        }

        setOnClickListener(R.id.ok_button, v -> onAgreeClick(permissions, v));
    }

    private void closePanel() {
        // The subclass hook runs before the panel is dismissed.
        onClosed();
        dismiss();
    }

    protected abstract void onClosed();

    @Override
    protected void onLoad() {
        super.onLoad();

        final ProgressBar bar = (ProgressBar) findViewById(R.id.progressbar);
        // While an upgrade is running, the policy waits behind a progress bar until the
        // upgrade-finished notification arrives; otherwise it is shown immediately.
        if (ESVersionManager.sharedInstance.isAppUpgrading()) {
            bar.setVisibility(View.VISIBLE);
            ESApplicationHelper.defaultNotificationCenter.addObserver(this, "obvito.lib.common.APP_UPGRADE_FINISHED", new Observer() {
                @Override
                public void update(Observable o, Object arg) {
                    bar.setVisibility(View.GONE);
                    showPolicy();
                }
            });
        } else {
            showPolicy();
        }
    }
}
