package com.obvito.pics.category;

import android.content.Context;

import com.obvito.pics.recommend.RecommendFrame;

/**
 * The keyword card list of one category, as on the Category tab but full width under a caption:
 * a RecommendFrame for "/<categoryId>/<category>/<page>". Taps report with the Category tab's
 * event prefix and entry source. The keywords given by the caller are not part of the request.
 */
public class CategoryListPanel extends RecommendFrame {

    public CategoryListPanel(Context context, String categoryId, String category, String keywords, CategoryListConfig config) {
        super(context, categoryId, "catego", "CategorySearch", config.toRecommendConfig());
        setExtraPath(category);
    }

    /**
     * width and toolbarHeight are in px; toolbarHeight is the offset above the first row. size is
     * the title text size in dip.
     */
    public static class CategoryListConfig {
        public int width;
        public int size;
        public int toolbarHeight;

        RecommendFrame.RecommendConfig toRecommendConfig() {
            RecommendFrame.RecommendConfig config = new RecommendFrame.RecommendConfig();
            config.topOffset = toolbarHeight;
            config.width = width;
            config.titleTextSize = size;
            return config;
        }
    }
}
