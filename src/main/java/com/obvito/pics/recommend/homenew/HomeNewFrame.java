/*
 * Hosts the home screen: a ViewPager filled by HomeNewPagerAdapter, a MagicIndicator title bar
 * bound to it, and a sort button that opens HomeNewCustomSortActivity. The constructor attaches
 * the adapter, and onLoad then wires the sort button, builds the tabs from HomeTabConfig and logs
 * page selections. After the sort page returns, and on every resume, the configured categories or
 * hotword titles are compared with what was shown, and a difference calls the onCategoriesChanged
 * hook. Each RefreshTipPanel reads showRefreshTip and calls onPanelRefresh to dismiss the tip.
 */
package com.obvito.pics.recommend.homenew;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.bstoneinfo.pics.R;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.ui.frame.ESFrame;
import com.obvito.lib.utils.ESUtils;

import java.util.ArrayList;
import java.util.List;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;

public class HomeNewFrame extends ESFrame {

    private final ViewPager viewPager;
    private final HomeNewPagerAdapter pagerAdapter;
    private final View sortButton;
    private final View rightBlock;
    /**
     * Package-visible so RefreshTipPanel can decide whether to show its tip; true only when the
     * preference was not yet set at construction.
     */
    boolean showRefreshTip;
    private final View sortIcon;

    public HomeNewFrame(Context context) {
        super(context, R.layout.home_new_design);
        sortButton = findViewById(R.id.iv_home_new_sort);
        sortIcon = findViewById(R.id.iv_home_new_sort_icon);
        rightBlock = findViewById(R.id.right_block);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        pagerAdapter = new HomeNewPagerAdapter(this);
        viewPager.setAdapter(pagerAdapter);
        // The tip is shown once: the flag is stored as confirmed right away, so the next
        // HomeNewFrame built reads true and hides it.
        showRefreshTip = !isRefreshTipConfirmed();
        if (showRefreshTip) {
            markRefreshTipConfirmed();
        }
    }

    private boolean isRefreshTipConfirmed() {
        return ESApplicationHelper.getInstance().getDefaultPreferences().getBoolean("recommend_refresh_tip_confirmed", false);
    }

    // whether the configured hotword tabs differ from the ones shown
    private boolean hasCategoriesChanged() {
        List<String> hotwordTags = new ArrayList<>();
        for (HomeTabItem hti : pagerAdapter.tabs) {
            if (TextUtils.equals(hti.tag, "hotword")) {
                hotwordTags.add(hti.title);
            }
        }
        List<String> localTags = HomeTabConfig.loadHotwordTitles();
        if (hotwordTags.size() != localTags.size()) {
            return true;
        }
        // Titles are compared by position, so a reorder counts as a change: shown [A, B] against
        // configured [B, A] returns true at index 0.
        for (int i = 0; i < localTags.size(); i++) {
            if (!TextUtils.equals(localTags.get(i), hotwordTags.get(i))) {
                return true;
            }
        }
        return false;
    }

    /**
     * categoryItems is the order captured before the sort page opened, and only category keys are
     * compared, index by index. Example: captured [a, b, c] and reloaded [b, a, c] differ at index
     * 0, so onCategoriesChanged runs once.
     */
    private void checkCategoryChange(List<HomeTabItem> categoryItems) {
        boolean change = false;
        List<HomeTabItem> items = HomeTabConfig.loadCategories();
        if (categoryItems.size() != items.size()) {
            change = true;
        } else {
            for (int i = 0; i < items.size(); i++) {
                HomeTabItem i1 = categoryItems.get(i);
                HomeTabItem i2 = items.get(i);
                if (!TextUtils.equals(i1.category, i2.category)) {
                    change = true;
                    break;
                }
            }
        }
        if (change) {
            onCategoriesChanged();
        }
    }

    private void openSortPage(View view) {
        // Captured before launching so the callback can compare it with the order saved while the
        // user dragged rows.
        List<HomeTabItem> categoryItems = HomeTabConfig.loadCategories();
        HomeNewCustomSortActivity.startForResult(getActivity(), () -> {
            checkCategoryChange(categoryItems);
        });
    }

    /**
     * Empty protected hook; nothing reacts to a change here unless a subclass overrides it.
     */
    protected void onCategoriesChanged() {

    }

    private void setupTabs() {
        // Tabs are rebuilt from scratch: configured tab items first, then the category tabs in
        // their loaded order.
        pagerAdapter.tabs.clear();
        pagerAdapter.tabs.addAll(HomeTabConfig.loadTabItems());
        pagerAdapter.tabs.addAll(HomeTabConfig.loadCategories());

        pagerAdapter.notifyDataSetChanged();
        // The sort controls appear only with more than four tabs; with five, e.g. two config tabs
        // and three categories, they become visible.
        if (pagerAdapter.tabs.size() > 4) {
            sortButton.setVisibility(View.VISIBLE);
            sortIcon.setVisibility(View.VISIBLE);
            rightBlock.setVisibility(View.VISIBLE);
        } else {
            sortButton.setVisibility(View.GONE);
            sortIcon.setVisibility(View.GONE);
            rightBlock.setVisibility(View.GONE);
        }

        MagicIndicator magicIndicator = (MagicIndicator) findViewById(R.id.magic_indicator);
        magicIndicator.setBackgroundColor(Color.parseColor("#FFFFFF"));

        CommonNavigator commonNavigator = new CommonNavigator(getContext());
        commonNavigator.setAdapter(new net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return pagerAdapter.tabs.size();
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator indicator = new net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator(context);
                indicator.setLineHeight(ESUtils.dip2px(2));
                indicator.setColors(HomeNewFrame.this.getContext().getResources().getColor(com.obvito.lib.R.color.design_main_color));
                return indicator;
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int index) {
                net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView simplePagerTitleVew = new net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView(context);
                simplePagerTitleVew.setText(pagerAdapter.tabs.get(index).title);
                simplePagerTitleVew.setNormalColor(HomeNewFrame.this.getContext().getResources().getColor(com.obvito.lib.R.color.design_second_text));
                simplePagerTitleVew.setSelectedColor(HomeNewFrame.this.getContext().getResources().getColor(com.obvito.lib.R.color.design_main_color));
                simplePagerTitleVew.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        viewPager.setCurrentItem(index);
                    }
                });
                return simplePagerTitleVew;
            }
        });
        // Adjust mode is on only for four or fewer tabs, the same cut-off that hides the sort
        // controls above.
        commonNavigator.setAdjustMode(pagerAdapter.tabs.size() <= 4);
        commonNavigator.setSkimOver(true);
        magicIndicator.setNavigator(commonNavigator);
        // Binding links pager scrolling to the indicator, so the title bar follows swipes as well
        // as title clicks.
        ViewPagerHelper.bind(magicIndicator, viewPager);
    }

    private void markRefreshTipConfirmed() {
        ESApplicationHelper.getInstance().getDefaultPreferences().edit().putBoolean("recommend_refresh_tip_confirmed", true).apply();
    }

    /**
     * Called from any RefreshTipPanel after a refresh or a tip close: it stores the confirmation
     * and hides the tip in every cached tab page.
     */
    void onPanelRefresh() {
        markRefreshTipConfirmed();
        pagerAdapter.refreshAll();
    }

    @Override
    protected void onLoad() {
        super.onLoad();
        setOnClickListener(sortButton, (View view) -> {
            openSortPage(view);
        });
        setupTabs();
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                HomeNewPagerAdapter.TabPage page = pagerAdapter.getTabPage(position);
                // getTabPage returns null for pages not yet cached and for hotword search pages,
                // which do not implement TabPage, so those log "Null".
                ESEventAnalyses.event("RecommendTabSelect", "category", page != null ? page.getTabKey() : "Null");
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only hotword titles are checked here; category order changes are caught by the sort page
        // callback instead.
        if (hasCategoriesChanged()) {
            onCategoriesChanged();
        }
    }
}
