/*
 * Shows a category's picture list under a caption toolbar. `start` packs the category id, title
 * and keywords into an Intent, and `onCreate` reads them back under the same keys. It builds a
 * `CategoryListPanel` sized to the screen width and places it in a vertical `LinearLayout` wrapped
 * by an `ESFrame`, adding a banner ad frame when that ad slot is enabled. The list's vertical
 * scroll deltas are forwarded to the toolbar so the caption can hide while scrolling. A search
 * button is added only when the search feature switch is on.
 */
package com.obvito.pics.category;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bstoneinfo.pics.R;
import com.obvito.lib.activity.ESActivity;
import com.obvito.lib.ad.ESAdObject;
import com.obvito.lib.ad.ESBannerAdFrame;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.panel.ESPanel;
import com.obvito.lib.ui.activity.CaptionToolbarActivity;
import com.obvito.lib.ui.frame.ESFrame;
import com.obvito.pics.app.FeatureSwitch;
import com.obvito.pics.search.SearchActivity;

public class CategoryActivity extends CaptionToolbarActivity {
    /**
     * The three extra keys written here must match the ones `onCreate` reads. The Intent is built
     * from the application context but launched through the given activity.
     */
    public static void start(ESActivity activity, String id, String category, String keywords) {
        Intent intent = new Intent(ESApplicationHelper.getContext(), CategoryActivity.class);
        intent.putExtra("category_id", id);
        intent.putExtra("title", category);
        intent.putExtra("key", keywords);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Works together with the scroll listener below, which supplies the deltas that drive the
        // hiding.
        enableHideCaptionOnScroll(true);
        Intent intent = getIntent();
        String categoryId = intent.getStringExtra("category_id");
        String category = intent.getStringExtra("title");
        String keywords = intent.getStringExtra("key");
        setCaption(category);

        CategoryListPanel.CategoryListConfig config = new CategoryListPanel.CategoryListConfig();
        // Width is the full display width in pixels, so the list lays out against the whole
        // screen.
        config.width = getResources().getDisplayMetrics().widthPixels;
        config.size = 14;
        config.toolbarHeight =this.getResources().getDimensionPixelSize(R.dimen.toolbar_height);
        CategoryListPanel panel = new CategoryListPanel(this, categoryId, category, keywords, config);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        ESFrame frame = new ESFrame(layout);

        RelativeLayout layout1 = new RelativeLayout(this);
        // A width of -1 (MATCH_PARENT), a height of 0 and a weight of 1 make the panel's container
        // fill whatever vertical space is left after any banner appended below it.
        layout.addView(layout1, new LinearLayout.LayoutParams(-1, 0, 1));
        frame.addChild(panel, layout1);

        if (ESAdObject.isAdEnable("banner_keywords")) {
            ESPanel pi = new ESBannerAdFrame(this, "banner_keywords", "category");
            // The banner is added with GONE visibility, so it takes no layout space until
            // something makes it visible.
            pi.getRootView().setVisibility(View.GONE);
            frame.addChild(pi);
        }

        // Attached only after all children are added, so the frame is complete when it is shown.
        attachFrame(frame);

        panel.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // `dy` is the vertical pixel change since the last callback: positive when the
                // content moves up and negative when it moves down.
                onContentScrolled(dy);
            }
        });
        if (FeatureSwitch.isSearchEnabled()) {
            addToolbarRightButton(R.drawable.ic_search, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(CategoryActivity.this, SearchActivity.class);
                    startActivity(intent);
                }
            });
        }
    }
}
