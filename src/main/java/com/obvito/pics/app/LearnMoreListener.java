/*
 * Handles the "learn more" tap in the permission explanation dialog that
 * StartActivity.requestBasicPermissions builds. It logs the first tap only, dismisses the dialog,
 * hides the policy layout and opens the privacy policy page for a result. The activity and
 * permission list it stores are read later by PrivacyResultListener, which requests those
 * permissions when the page returns.
 */
package com.obvito.pics.app;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.bstoneinfo.pics.R;
import com.obvito.pics.main.UserAgreementActivity;

import java.util.List;

class LearnMoreListener implements View.OnClickListener
{
    final StartActivity activity;
    final Dialog dialog;
    /**
     * The permissions that still need a rationale, handed on unchanged to PrivacyResultListener.
     */
    final List permissions;
    /**
     * Keeps repeated taps on the same listener from logging "LearnMore" more than once.
     */
    private boolean clicked;

    LearnMoreListener(StartActivity activity, Dialog dialog, List permissionList)
    {
        this.activity = activity;
        this.dialog = dialog;
        permissions = permissionList;
    }

    @Override
    public void onClick(View v)
    {
        if(!clicked)
        {
            activity.logPermissionEvent(false, "LearnMore");
            clicked = true;
        }
        dialog.dismiss();
        activity.policyLayout.setVisibility(View.GONE);
        Intent intent = new Intent(activity, UserAgreementActivity.class);
        intent.putExtra("name", "privacy_policy");
        intent.putExtra("title", activity.getString(R.string.settings_privacy_policy));
        activity.startActivityForResult(intent, new PrivacyResultListener(LearnMoreListener.this));
    }
}
