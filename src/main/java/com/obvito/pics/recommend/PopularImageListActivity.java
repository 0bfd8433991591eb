/*
 * Shows recommended images for the "tag" and "category" intent extras under a caption that hides
 * as the list scrolls. The list fills a vertical frame, its scroll deltas go to onContentScrolled,
 * and reaching the list's trigger position brings the toolbar back. After the first successful
 * load, a banner ad frame is added to the main frame if the "banner_imagelist" ad is enabled.
 */
package com.obvito.pics.recommend;

import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obvito.lib.ad.ESAdObject;
import com.obvito.lib.ad.ESBannerAdFrame;
import com.obvito.lib.data.ESDataSource;
import com.obvito.lib.panel.ESCaptionPanel;
import com.obvito.lib.ui.activity.CaptionToolbarActivity;
import com.obvito.lib.ui.frame.ESFrame;

import java.util.List;

public class PopularImageListActivity extends CaptionToolbarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableHideCaptionOnScroll(true);
        setCaption(getIntent().getStringExtra("title"));

        final String tag = getIntent().getStringExtra("tag");
        final String category = getIntent().getStringExtra("category");
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        ESFrame frame = new ESFrame(linearLayout);
        attachFrame(frame);

        // In this anonymous subclass, onLoad sets the list's swipe offset to the caption bar
        // height, and onPositionReached shows the toolbar again.
        final RecommendImageListFrame imageList = new RecommendImageListFrame(this, tag, category) {
            @Override
            protected void onPositionReached() {
                PopularImageListActivity.this.showToolbar(true);
            }

            @Override
            protected void onLoad() {
                super.onLoad();
                setSwipeOffset(ESCaptionPanel.getCaptionBarHeight());
            }
        };
        // Zero height with weight 1 lets the list take all remaining vertical space in the frame.
        frame.addChild(imageList, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        imageList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                PopularImageListActivity.this.onContentScrolled(dy);
            }
        });

        imageList.jsonDataSource.addListener(new ESDataSource.ESDataSourceListener() {
            @Override
            public void onBeginLoading() {

            }

            @Override
            public void onLoadSuccess(List datas, boolean dataEnd) {
                // The listener removes itself on the first success, so the banner is added at most
                // once and not again for later pages.
                imageList.jsonDataSource.removeListener(this);
                if (ESAdObject.isAdEnable("banner_imagelist")) {
                    ESBannerAdFrame bannerAdFrame = new ESBannerAdFrame(PopularImageListActivity.this, "banner_imagelist", tag);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    PopularImageListActivity.this.getMainFrame().addChild(bannerAdFrame, params);
                }
            }

            @Override
            public void onLoadFailed(Exception e) {

            }
        });
    }
}
