package com.obvito.pics.recommend;

import android.content.Context;

/**
 * The keyword card list of one category on the Category tab: a RecommendFrame whose list kind is
 * the category's search id and whose path carries the category name, e.g. "/categories_2/<name>/0".
 */
public class RecommendPanel extends RecommendFrame {

    public RecommendPanel(Context context, String listKind, String eventPrefix, String entrySource, RecommendConfig config) {
        super(context, listKind, eventPrefix, entrySource, config.toFrameConfig());
    }

    /**
     * A null or empty category leaves the path as "/<listKind>/<page>". Set it before the panel
     * starts loading.
     */
    public void setCategory(String category) {
        setExtraPath(category);
    }

    /**
     * width and padding are in px; padding is the extra offset above the first row. spacing is
     * the title text size in dip.
     */
    public static class RecommendConfig {
        public int width;
        public int spacing;
        public int padding;

        RecommendFrame.RecommendConfig toFrameConfig() {
            RecommendFrame.RecommendConfig config = new RecommendFrame.RecommendConfig();
            config.topOffset = padding;
            config.width = width;
            config.titleTextSize = spacing;
            return config;
        }
    }
}
