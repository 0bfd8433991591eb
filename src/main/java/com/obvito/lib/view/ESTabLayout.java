/*
 * Builds a tab bar with switchable content. init takes an Options object, adds one equal-width
 * icon-and-title cell to the bar per TabItem and puts each item's content view, hidden, into a
 * shared frame. Clicking a cell maps it to its index and calls select, which recolors the old and
 * new cells, hides the old content and shows the new one while firing the items' lifecycle
 * callbacks and the select listener. setBadge adds or updates a small count bubble on a cell.
 * select reads the stored options, so init must run before it.
 */
package com.obvito.lib.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.obvito.lib.appbase.R;
import com.obvito.lib.utils.ESUtils;

/**
 * 多页面标签
 */
public class ESTabLayout extends FrameLayout {
    /**
     * Holds one cell per tab, in the same order as options.tabItems, so a child index is a tab
     * index.
     */
    private final LinearLayout tabBar;
    /**
     * Index of the shown tab, or -1 when none is selected.
     */
    private int selectedIndex = -1;
    private Options options;
    /**
     * Title size in dp, applied with COMPLEX_UNIT_DIP when the cells are built.
     */
    private int tabTextSize = 12;
    private OnSelectListener onSelectListener;

    public ESTabLayout(Context context) {
        this(context, null);
    }

    public ESTabLayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // The inflated layout must contain tabLayout for the cells and frameLayout for the content
        // views.
        LayoutInflater.from(getContext()).inflate(R.layout.tab_layout, this);
        tabBar = findViewById(R.id.tabLayout);
    }

    /**
     * Finds the clicked cell's index by identity among the bar's children.
     */
    private void onTabClick(View v) {
        for (int i = 0; i < tabBar.getChildCount(); i++) {
            if (tabBar.getChildAt(i) == v) {
                select(i);
                return;
            }
        }
    }

    /**
     * 获取选中的项
     *
     * @return 选中项索引
     */
    public int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * 初始化数据
     *
     * @param options 选项
     */
    public void init(Options options) {
        this.options = options;

        FrameLayout frameLayout = findViewById(R.id.frameLayout);
        tabBar.setBackgroundColor(options.tabbarBackgroundColor);
        //创建标签页及内容
        for (int i = 0; i < options.tabItems.length; i++) {
            //标签页
            RelativeLayout rl = new RelativeLayout(getContext());
            // Zero width with weight 1 splits the bar width equally among all cells.
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1);
            tabBar.addView(rl, params);
            //图片
            AppCompatImageView iv = new AppCompatImageView(getContext());
            iv.setImageResource(options.tabItems[i].iconVectorDrawableId);
            iv.setColorFilter(options.unselectedIconColor);
            //文字
            TextView tv = new TextView(getContext());
            tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tabTextSize);
            tv.setTextColor(options.unselectedIconColor);
            tv.setText(options.tabItems[i].title);
            //图片布局
            RelativeLayout.LayoutParams ivParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ivParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
            ivParam.topMargin = ESUtils.dip2px(6f);
            // Child order in each cell matters: the icon is child 0, the title child 1 and a later
            // badge child 2, which select and setBadge look up by index.
            rl.addView(iv, ivParam);
            //文字布局
            RelativeLayout.LayoutParams tvParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            tvParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
            tvParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            tvParam.bottomMargin = ESUtils.dip2px(7);
            rl.addView(tv, tvParam);

            ESUtils.setOnClickListener(rl, v -> onTabClick(v));
            //添加内容页
            options.tabItems[i].frameView.setVisibility(GONE);
            frameLayout.addView(options.tabItems[i].frameView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }

        // An out-of-range default maps to -1, which equals the initial selectedIndex, so nothing
        // is shown and no callbacks run.
        select(options.defaultSelectIndex);
    }

    /**
     * 选中指定位置标签页
     *
     * @param index 标签页索引
     * @return true:选中事件可触发，false:已经选中该页，不触发事件
     */
    public boolean select(int index) {
        // Any invalid index means no selection. For example, with three tabs and tab 1 shown,
        // select(5) hides tab 1, fires its onHide, shows nothing and reports (-1, 1) to the
        // listener.
        if (index < 0 || index >= options.tabItems.length) {
            index = -1;
        }
        // Reselecting the shown tab returns false without any callbacks.
        if (selectedIndex == index) {
            return false;
        }
        View selectedFrameView = null, willShowFrameView = null;
        if (selectedIndex >= 0) {
            selectedFrameView = options.tabItems[selectedIndex].frameView;
        }
        if (index >= 0) {
            willShowFrameView = options.tabItems[index].frameView;
        }

        //恢复原选中标签颜色
        if (selectedIndex >= 0 && selectedIndex < options.tabItems.length) {
            ((ImageView) ((ViewGroup) tabBar.getChildAt(selectedIndex)).getChildAt(0)).setColorFilter(options.unselectedIconColor);
            ((TextView) ((ViewGroup) tabBar.getChildAt(selectedIndex)).getChildAt(1)).setTextColor(options.unselectedIconColor);
        }
        //隐藏已选中
        if (selectedFrameView != null) {
            selectedFrameView.setVisibility(GONE);
            // Callbacks run in a fixed order: the old tab's onHide, the new tab's onLoad, the view
            // is made visible, then the new tab's onShow.
            if (options.tabItems[selectedIndex].lifecycleListener != null) {
                options.tabItems[selectedIndex].lifecycleListener.onHide();
            }
        }
        //显示被选中
        if (willShowFrameView != null) {
            if (options.tabItems[index].lifecycleListener != null) {
                options.tabItems[index].lifecycleListener.onLoad();
            }
            willShowFrameView.setVisibility(VISIBLE);
            if (options.tabItems[index].lifecycleListener != null) {
                options.tabItems[index].lifecycleListener.onShow();
            }
        }
        // The listener runs before selectedIndex is updated, so getSelectedIndex still returns the
        // old index inside it.
        if (onSelectListener != null) {
            onSelectListener.onSelect(index, selectedIndex);
        }
        // After storing, the index is either -1, which skips recoloring, or a valid tab whose cell
        // gets the selected color.
        selectedIndex = index;
        if (selectedIndex >= 0 && selectedIndex < options.tabItems.length) {
            ((ImageView) ((ViewGroup) tabBar.getChildAt(selectedIndex)).getChildAt(0)).setColorFilter(options.selectedIconColor);
            ((TextView) ((ViewGroup) tabBar.getChildAt(selectedIndex)).getChildAt(1)).setTextColor(options.selectedIconColor);
        }
        return true;
    }

    /**
     * 设置标签徽章
     *
     * @param position 标签索引
     * @param count    徽章数字，0为隐藏徽章
     */
    public void setBadge(int position, int count) {
        RelativeLayout tabItemView = (RelativeLayout) tabBar.getChildAt(position);
        // A third child means a badge was already added for this cell.
        if (tabItemView.getChildCount() > 2) {
            TextView badge = (TextView) tabItemView.getChildAt(2);
            // Zero hides an existing badge; when no badge exists yet, a count of zero or less adds
            // nothing.
            if (count == 0) {
                badge.setVisibility(GONE);
            } else {
                badge.setVisibility(VISIBLE);
                badge.setText(String.valueOf(count));
            }
        } else if (count > 0) {
            TextView badge = new TextView(getContext());
            badge.setBackgroundResource(R.drawable.oval_badge_bg);
            badge.setText(String.valueOf(count));
            badge.setTextColor(Color.WHITE);
            badge.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 8);
            badge.setGravity(Gravity.CENTER);
            RelativeLayout.LayoutParams badgeParams = new RelativeLayout.LayoutParams(ESUtils.dip2px(12), ESUtils.dip2px(12));
            badgeParams.topMargin = ESUtils.dip2px(2);
            // Takes each cell as an equal share of the screen width: with 1080 px and 4 tabs the
            // margin is 1080 / 4 / 2 = 135 px plus 3 dp, just right of the cell's center.
            badgeParams.leftMargin = getContext().getResources().getDisplayMetrics().widthPixels / options.tabItems.length / 2 + ESUtils.dip2px(3);
            tabItemView.addView(badge, badgeParams);
        }
    }

    /**
     * 选中事件监听器
     *
     * @param onSelectListener 事件监听器
     */
    public void setOnSelectListener(OnSelectListener onSelectListener) {
        this.onSelectListener = onSelectListener;
    }

    /**
     * 选中事件监听器
     */
    public interface OnSelectListener {
        /**
         * 选中回调
         *
         * @param newSelectedIndex 新选中标签索引
         * @param selectedIndex    原选中标签索引
         */
        void onSelect(int newSelectedIndex, int selectedIndex);
    }

    /**
     * 标签页生命周期监听
     */
    public interface LifecycleListener {
        /**
         * 进入页面回调,每次均会触发
         */
        void onShow();

        /**
         * 离开页面回调
         */
        void onHide();

        /**
         * 加载回调,每次进入页面时在onShow之前触发
         */
        void onLoad();
    }

    /**
     * 多页面标签设置项
     */
    public static class Options {
        /**
         * 标签页数据
         */
        private TabItem[] tabItems;
        /**
         * 选中图标颜色
         */
        private int selectedIconColor;
        /**
         * 未选中图标颜色
         */
        private int unselectedIconColor;
        /**
         * 标签条背景色
         */
        private int tabbarBackgroundColor = Color.WHITE;
        /**
         * 缺省选中页.
         */
        private int defaultSelectIndex = 0;

        /**
         * 设置缺省选中标签索引,超出范围或小于0为无选中
         *
         * @param index 标签索引
         * @return 选项
         */
        public Options setDefaultSelectIndex(int index) {
            // Stored as given; the range is only checked when init passes it to select.
            this.defaultSelectIndex = index;
            return this;
        }

        /**
         * 设置标签数据
         *
         * @param items 标签数据
         * @return 选项
         */
        public Options setTabItems(TabItem[] items) {
            this.tabItems = items;
            return this;
        }

        /**
         * 设置标签条颜色
         *
         * @param color 颜色
         * @return 选项
         */
        public Options setTabbarBackgroundColor(int color) {
            this.tabbarBackgroundColor = color;
            return this;
        }

        /**
         * 设置标签条图标颜色
         *
         * @param selectedColor   选中颜色
         * @param unselectedColor 未选中颜色
         * @return 选项
         */
        public Options setTabbarIconColor(int selectedColor, int unselectedColor) {
            // Icon and title share these colors; colors left unset stay 0, which is fully
            // transparent as a color int.
            this.selectedIconColor = selectedColor;
            this.unselectedIconColor = unselectedColor;
            return this;
        }
    }

    /**
     * Each frameView is added to the content frame by init, so it must not already have a parent
     * view.
     */
    public static class TabItem {
        /**
         * 标签页内容占位视图
         */
        public View frameView;
        /**
         * 标题
         */
        public String title;
        /**
         * 图标
         */
        public int iconVectorDrawableId;
        /**
         * 生命周期监听器
         */
        public LifecycleListener lifecycleListener;
    }
}
