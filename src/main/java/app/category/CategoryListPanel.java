/*
 * Builds the category list once from config and shows it as a selectable list, and subclasses get
 * the chosen item through onCategorySelected. Selection is held both in selectedIndex and in each
 * item's selected flag. The view holder reads that flag when binding to pick highlighted or plain
 * styling. Loading the panel and clicking a row both go through selectCategory. That method
 * updates both records, redraws the list and fires the callback once for each real change.
 */
package app.category;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bstoneinfo.pics.R;
import com.obvito.lib.app.ESConfig;
import com.obvito.lib.panel.ESRecyclerPanel;
import com.obvito.lib.utils.ESUtils;
import com.obvito.lib.view.ESRecyclerView;
import com.obvito.pics.app.AppConfig;

import java.util.ArrayList;
import java.util.List;

public abstract class CategoryListPanel extends ESRecyclerPanel<CategoryListPanel.CategoryItem> {
    private int selectedIndex = -1;
    /**
     * Field initializers run after the superclass constructor, so buildCategories relies on
     * getContext() already working at that point.
     */
    private final List<CategoryItem> categories = buildCategories();

    private List<CategoryItem> buildCategories() {
        List<CategoryItem> list = new ArrayList<>();
        // The optional hot entry goes first, so it is index 0 and is auto-selected on load
        // whenever hotwords are enabled. It searches "search-day" and has no category name.
        if (AppConfig.isHotwordsOpen())
            list.add(new CategoryItem(getContext().getString(R.string.category_hot), "search-day", null));
        List<String> hideList = ESConfig.getList("category.hide");
        // Each configured word becomes an item whose title and category name are the word itself,
        // unless the word is also in category.hide. For example, words [a, b, c] with hide [b]
        // yield a and c.
        for (String word : ESConfig.<String>getList("category.for_word")) {
            if (!hideList.contains(word))
                list.add(new CategoryItem(word, "categories_2", word));
        }
        return list;
    }

    public CategoryListPanel(Context context) {
        super(context);
        getAdapter().addDefaultViewHolderCreator(parent -> createItemHolder(parent));
        getAdapter().append(categories);
    }

    private ESRecyclerView.ViewHolder createItemHolder(@NonNull ViewGroup parent) {
        return new CategoryItemHolder(parent);
    }

    private void selectCategory(int index) {
        // Re-selecting the current item or passing an out-of-range index does nothing, so an empty
        // list or repeated clicks never trigger the callback.
        if (index != selectedIndex && index >= 0 && index < categories.size()) {
            if (selectedIndex >= 0) {
                categories.get(selectedIndex).selected = false;
            }
            selectedIndex = index;
            CategoryItem item = categories.get(index);
            item.selected = true;
            // A full refresh redraws both the old row and the new row so their highlight styling
            // changes.
            getAdapter().notifyDataSetChanged();
            onCategorySelected(item);
        }
    }

    @Override
    protected void onLoad() {
        super.onLoad();
        // Auto-selects the first item once loaded, so the owner shows content without a click;
        // with no categories nothing is selected.
        selectCategory(0);
    }

    protected abstract void onCategorySelected(CategoryItem item);

    public static class CategoryItem {
        String title;
        String searchId;
        String categoryName;
        boolean selected;

        CategoryItem(String title, String searchId, String categoryName) {
            this.title = title;
            this.searchId = searchId;
            this.categoryName = categoryName;
        }
    }

    private class CategoryItemHolder extends ESRecyclerView.ViewHolder<CategoryItem> {
        private final View selectedBar;
        private final TextView captionView;
        private final View selectedMark;

        public CategoryItemHolder(@NonNull ViewGroup parent) {
            super(parent, R.layout.category_home_item);
            selectedBar = itemView.findViewById(R.id.rlv_selected);
            captionView = itemView.findViewById(R.id.tv_caption);
            selectedMark = itemView.findViewById(R.id.tv_selected);
        }

        private void onItemClicked(int index, View v) {
            selectCategory(index);
        }

        @Override
        protected void bind(int i, CategoryItem item) {
            captionView.setText(item.title);
            if (item.selected) {
                selectedMark.setVisibility(View.VISIBLE);
                captionView.setTextColor(getContext().getResources().getColor(com.obvito.lib.R.color.design_main_color));
                selectedBar.setBackgroundColor(Color.WHITE);
            } else {
                selectedMark.setVisibility(View.GONE);
                captionView.setTextColor(getContext().getResources().getColor(com.obvito.lib.R.color.design_primary_text));
                selectedBar.setBackgroundColor(getContext().getResources().getColor(com.obvito.lib.R.color.design_grey_bg));
            }
            // The listener captures the bound position, so it is set again on every bind when the
            // holder is reused.
            ESUtils.setOnClickListener(selectedBar, v -> onItemClicked(i, v));
        }
    }
}
