/*
 * Receives the result of the privacy policy page opened by LearnMoreListener. It stores whether
 * the page returned RESULT_OK and then requests the permissions that listener holds, as a
 * non-first check.
 */
package com.obvito.pics.app;

import android.app.Activity;
import android.content.Intent;

import com.obvito.lib.activity.ESActivity;

class PrivacyResultListener implements ESActivity.ActivityResultListener
{
    final LearnMoreListener learnMoreListener;

    PrivacyResultListener(LearnMoreListener learnMoreListener)
    {
        this.learnMoreListener = learnMoreListener;
    }

    @Override
    public void onResult(int requestCode, int resultCode, Intent data)
    {
        // Any result other than RESULT_OK stores false. The requestCode and data are ignored.
        StartActivity.setPrivacyPolicyConfirmed(resultCode == Activity.RESULT_OK);
        learnMoreListener.activity.requestMissingPermissions(learnMoreListener.permissions, false);
    }
}
