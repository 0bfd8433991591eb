/*
 * Displays the privacy policy page bundled in the app assets in a WebView with JavaScript enabled.
 * Tapping the continue button sets RESULT_OK and finishes the activity, so a caller that started
 * it for a result receives that code.
 */
package com.obvito.pics.main;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.bstoneinfo.pics.R;
import com.obvito.lib.activity.ESActivity;

public class PrivacyPolicyDetailActivity extends ESActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_policy_detail_activity);

        WebView webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.loadUrl("file:////android_asset/privacy_policy.html");

        setOnClickListener(R.id.button_continue, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
    }
}
