/*
 * Full-screen web page viewer. start() packs a title and URL into the launch intent. onCreate
 * builds a panel from the web_activity layout whose onLoad sets up the WebView, wraps that panel
 * in an ESCaptionPanel showing the title, and installs it as the main panel. The progress bar is
 * shown when a page starts loading and hidden when it finishes.
 */
package com.obvito.lib.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.obvito.lib.appbase.R;
import com.obvito.lib.panel.ESCaptionPanel;
import com.obvito.lib.panel.ESPanel;

/** H5相关页面 */
public class ESWebActivity extends ESPanelActivity {
    /** @param title 标题 @param url 地址 */
    public static void start(Context context, String title, String url) {
        // The extra keys "title" and "url" must match the getStringExtra reads in onCreate.
        Intent intent = new Intent(context, ESWebActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("url", url);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //① 取数据
        final String url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");

        // The page is loaded only when this panel's onLoad runs, which setMainPanel triggers
        // through attachMainPanel.
        final ESPanel panel = new ESPanel(this, R.layout.web_activity) {
            @Override
            protected void onLoad() {
                super.onLoad();
                // 网页面板加载

                final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBar);
                WebView webView = (WebView) findViewById(R.id.webView);
                webView.getSettings().setJavaScriptEnabled(true); // 支持js
                // Setting a WebViewClient keeps link navigation inside this WebView instead of
                // handing it to another app.
                webView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageFinished(WebView view, String url) {
                        super.onPageFinished(view, url);
                        progressBar.setVisibility(View.GONE);
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        super.onPageStarted(view, url, favicon);
                        progressBar.setVisibility(View.VISIBLE);
                    }
                }); // 监测页面加载的情况
                // Uses the url captured from the intent; a missing extra gives null here.
                webView.loadUrl(url);
            }
        };
        ESCaptionPanel cPanel = new ESCaptionPanel(panel);
        cPanel.setCaption(title);
        // The caption panel, not the inner web panel, becomes the main panel, so back presses and
        // lifecycle calls reach it first.
        setMainPanel(cPanel);
    }
}
