/*
 * Frame that shows the URL from its activity's intent in a WebView, with zoom, fit-to-width
 * settings and a progress bar while pages load. back() walks the web history before falling back
 * to the frame's own back handling. An optional banner ad is added when an ad placement extra is
 * present. destroy releases the share helper and the image downloader when they are set.
 */
package com.obvito.pics.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.bstoneinfo.pics.R;
import com.obvito.lib.ad.ESBannerAdFrame;
import com.obvito.lib.opensocial.ESSocialShare;
import com.obvito.lib.panel.ESPanel;
import com.obvito.lib.ui.frame.ESFrame;
import com.obvito.pics.data.ImageDownloader;

public class WebFrame extends ESFrame {

    private final String url;
    private final String adPlacement;
    private final String adSubplacement;
    private final WebView webView;
    private final ProgressBar progressBar;

    private ESSocialShare socialShare;
    private ImageDownloader dataHolder;

    public WebFrame(Context context) {
        super(context, R.layout.webframe);

        // These extras come from WebActivity.open, so the frame depends on the activity that hosts
        // it.
        url = getActivity().getIntent().getStringExtra("url");
        adPlacement = getActivity().getIntent().getStringExtra("ad_placement");
        adSubplacement = getActivity().getIntent().getStringExtra("ad_subplacement");

        webView = (WebView) findViewById(R.id.webview);
        progressBar = (ProgressBar) findViewById(com.obvito.lib.R.id.progressBar);
    }

    @Override
    public boolean back() {
        // Back steps through the page history first and leaves the frame only when no history
        // remains.
        if (webView.canGoBack()) {
            webView.goBack();
            return true;
        }
        return super.back();
    }

    @Override
    public void destroy() {
        if (null != socialShare) {
            socialShare.destroy();
            socialShare = null;
        }
        if (null != dataHolder) {
            dataHolder.cancel();
            dataHolder = null;
        }
        super.destroy();
    }

    @Override
    protected void onLoad() {
        super.onLoad();

        //noinspection deprecation
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        // A wide viewport together with overview mode loads pages zoomed out to fit the screen
        // width.
        webSettings.setUseWideViewPort(true);
        webSettings.setBuiltInZoomControls(true);
        // Pinch zoom stays available without showing the on-screen zoom buttons.
        webSettings.setDisplayZoomControls(false);
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setLoadWithOverviewMode(true);

        webView.setWebViewClient(new WebViewClient() {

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
        webView.loadUrl(url);

        // No banner is created when the placement extra is missing or empty.
        if (!TextUtils.isEmpty(adPlacement)) {
            ESPanel adFrame = new ESBannerAdFrame(getActivity(), adPlacement, adSubplacement);
            // The banner's root view starts hidden when it is added to the adBanner container.
            adFrame.getRootView().setVisibility(View.GONE);
            addChild(adFrame, (ViewGroup) findViewById(R.id.adBanner));
        }
    }

}
