/*
 * Shows an HTML agreement page inside a captioned activity. The "name" extra selects the page
 * under /app/pics/ on the default server, and the "title" extra becomes the caption. A progress
 * bar is visible while the page loads. The Continue button closes the activity with RESULT_OK.
 */
package com.obvito.pics.main;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import app.pic.sync.ServerRequest;

import com.bstoneinfo.pics.R;
import com.obvito.lib.ui.activity.CaptionToolbarActivity;
import com.obvito.lib.ui.frame.ESFrame;

public class UserAgreementActivity extends CaptionToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read once and captured by the frame's onLoad, where it becomes the page file name.
        String name = getIntent().getStringExtra("name");

        setCaption(getIntent().getStringExtra("title"));
        attachFrame(new ESFrame(this, R.layout.privacy_policy_detail_activity) {
            @Override
            protected void onLoad() {
                super.onLoad();

                ProgressBar progressBar = (ProgressBar) findViewById(com.obvito.lib.R.id.progressBar);
                WebView webView = (WebView) findViewById(com.obvito.lib.R.id.webView);
                // JavaScript is enabled for the loaded page.
                webView.getSettings().setJavaScriptEnabled(true);
                webView.setWebViewClient(new WebViewClient() {

                    // The progress bar shows from the start of each page load until onPageFinished
                    // hides it.
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        progressBar.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        progressBar.setVisibility(View.GONE);
                    }
                });
                // The page host is the configured default server (server-api.default).
                webView.loadUrl(ServerRequest.defaultServerApi() + "/app/pics/" + name + ".html");
                // Only this button sets RESULT_OK; leaving any other way keeps the activity's
                // default result.
                setOnClickListener(R.id.button_continue, v -> {
                    setResult(RESULT_OK);
                    finish();
                });
            }
        });
    }

}
