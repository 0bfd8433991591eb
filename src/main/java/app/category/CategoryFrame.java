/*
 * Hosts the category screen, with a search panel, a category list on the left and a recommendation
 * panel on the right. Picking a category in the list calls back into showCategory. That method
 * swaps the old right-hand panel for a new one built for the chosen category and logs an analytics
 * event. The list panel is created in the constructor but is attached only in onLoad, after the
 * search panel.
 */
package app.category;

import android.content.Context;

import com.bstoneinfo.pics.R;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.ui.frame.ESFrame;
import com.obvito.lib.utils.ESUtils;
import com.obvito.pics.app.Callback;
import com.obvito.pics.recommend.CategorySearchPanel;
import com.obvito.pics.recommend.RecommendPanel;

public class CategoryFrame extends ESFrame implements Callback {
    private final CategoryListPanel categoryPanel;
    private RecommendPanel recommendPanel;

    public CategoryFrame(Context context) {
        super(context, R.layout.category_new_frame);
        categoryPanel = new CategoryListPanel(context) {
            @Override
            protected void onCategorySelected(CategoryListPanel.CategoryItem item) {
                showCategory(item);
            }
        };
    }

    private void showCategory(CategoryListPanel.CategoryItem item) {
        // Only one recommendation panel is kept, so the old one is removed first to keep panels
        // from stacking in the right-hand container.
        if (recommendPanel != null) {
            removeChild(recommendPanel);
        }
        RecommendPanel.RecommendConfig config = new RecommendPanel.RecommendConfig();
        // The panel width is the screen width minus 110 dp, converted to pixels and left for the
        // category column.
        config.width = getContext().getResources().getDisplayMetrics().widthPixels - ESUtils.dip2px(110);
        config.spacing = 12;
        config.padding = 0;
        recommendPanel = new RecommendPanel(getContext(), item.searchId, "catego", "CategorySearch", config);
        recommendPanel.setCategory(item.categoryName);
        addChild(recommendPanel, findViewById(R.id.category_right));
        // The hot item has a null category name, so the fallback value is what gets logged for it.
        ESEventAnalyses.event("Category_Select", "name", ESUtils.ifEmpty(item.categoryName, "hot"));
    }

    @Override
    public void onComplete() {
        ESEventAnalyses.event("CategoryHomePage");
    }

    @Override
    protected void onLoad() {
        super.onLoad();
        addChild(new CategorySearchPanel(getContext(), "Category"), findViewById(R.id.category_search));
        addChild(categoryPanel, findViewById(R.id.category_left));
    }
}
