/*
 * Shows recommended searches for the "tag" extra in a RecommendFrame sized to the screen width,
 * with the caption hidden on scroll. The RecommendFrame sits in a weighted content area of a
 * vertical layout. When the "banner_keywords" ad is enabled, a banner frame is appended after it,
 * starting hidden. Scroll deltas from the RecommendFrame are passed to onContentScrolled.
 */
package com.obvito.pics.recommend;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bstoneinfo.pics.R;
import com.obvito.lib.ad.ESAdObject;
import com.obvito.lib.ad.ESBannerAdFrame;
import com.obvito.lib.panel.ESPanel;
import com.obvito.lib.ui.activity.CaptionToolbarActivity;
import com.obvito.lib.ui.frame.ESFrame;

public class PopularSearchListActivity extends CaptionToolbarActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        enableHideCaptionOnScroll(true);
        setCaption(getIntent().getStringExtra("title"));

        String tag = getIntent().getStringExtra("tag");
        String updateAction = getIntent().getStringExtra("update-action");
        // The item layout uses the full display width in pixels, a spacing of 14, and the toolbar
        // height read from the toolbar_height dimension.
        RecommendFrame.ItemConfig config = new RecommendFrame.ItemConfig();
        config.width = getResources().getDisplayMetrics().widthPixels;
        config.spacing = 14;
        config.toolbarHeight = getResources().getDimensionPixelSize(R.dimen.toolbar_height);
        RecommendFrame recommendFrame = new RecommendFrame(this, tag, updateAction, "RecommendSearch", config);
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        ESFrame frame = new ESFrame(linearLayout);

        RelativeLayout contentView = new RelativeLayout(this);
        // Zero height with weight 1 lets the content area fill the space left over by the banner.
        linearLayout.addView(contentView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        frame.addChild(recommendFrame, contentView);

        if (ESAdObject.isAdEnable("banner_keywords")) {
            ESPanel adFrame = new ESBannerAdFrame(this, "banner_keywords", tag);
            adFrame.getRootView().setVisibility(View.GONE); // 初始隐藏
            frame.addChild(adFrame);
        }

        // Attached after all children are added, so the frame is complete when it is shown.
        attachFrame(frame);
        recommendFrame.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                PopularSearchListActivity.this.onContentScrolled(dy);
            }
        });
    }
}
