/*
 * Turns a set of panels into the tabs of one tab layout, which serves as this panel's root view.
 * Each panel's root view becomes a tab page, and the tab layout's lifecycle callbacks drive that
 * panel: hiding a tab pauses then stops its panel, showing a tab starts then resumes it, and the
 * load callback loads it.
 */
package com.obvito.lib.panel;

import android.content.Context;

import com.obvito.lib.view.ESTabLayout;

/**
 * 标签面板
 */
public class ESTabPanel extends ESPanel {
    /**
     * 标签面板
     *
     * @param context                 上下文
     * @param panels                  面板集合
     * @param tabIcons                标签图标集合
     * @param tabTitles               标签文字集合
     * @param iconSelectedTintColorId 选中图标颜色
     */
    public ESTabPanel(Context context, ESPanel[] panels, int[] tabIcons, String[] tabTitles, int iconSelectedTintColorId, int iconTintColorId) {
        super(new ESTabLayout(context));
        initTabs(panels, tabIcons, tabTitles, iconSelectedTintColorId, iconTintColorId);
    }

    /**
     * 标签面板
     *
     * @param context                 上下文
     * @param panels                  面板集合
     * @param tabIcons                标签图标集合
     * @param tabTitles               标签文字集合
     * @param iconSelectedTintColorId 选中图标颜色
     */
    public ESTabPanel(Context context, ESPanel[] panels, int[] tabIcons, int[] tabTitles, int iconSelectedTintColorId, int iconTintColorId) {
        super(new ESTabLayout(context));
        // Resolves each title string resource through the context, so both constructors end in the
        // same initTabs call.
        String[] titles = new String[tabTitles.length];
        for (int i = 0; i < tabTitles.length; ++i) {
            String title = context.getString(tabTitles[i]);
            titles[i] = title;
        }
        initTabs(panels, tabIcons, titles, iconSelectedTintColorId, iconTintColorId);
    }

    private ESTabLayout getTabLayout() {
        // The cast holds because both constructors pass a new ESTabLayout to the superclass as the
        // root view.
        return (ESTabLayout) rootView;
    }

    private void initTabs(ESPanel[] panels, int[] tabIcons, String[] tabTitles, int iconSelectedTintColorId, int iconTintColorId) {
        // Sized by panels, so tabIcons and tabTitles need at least as many entries or the loop
        // throws an index exception.
        ESTabLayout.TabItem[] tabItems = new ESTabLayout.TabItem[panels.length];
        for (int i = 0; i < panels.length; ++i) {
            tabItems[i] = new ESTabLayout.TabItem();
            // Captured as a final local in each iteration, so each listener drives its own panel.
            final ESPanel panel = panels[i];
            tabItems[i].frameView = panel.rootView;
            tabItems[i].title = tabTitles[i];
            tabItems[i].iconVectorDrawableId = tabIcons[i];
            tabItems[i].lifecycleListener = new ESTabLayout.LifecycleListener() {
                @Override
                public void onHide() {
                    panel.pause();
                    panel.stop();
                }

                @Override
                public void onLoad() {
                    panel.load();
                }

                @Override
                public void onShow() {
                    panel.start();
                    panel.resume();
                }
            };
        }
        ESTabLayout.Options options = new ESTabLayout.Options()
                .setTabItems(tabItems)
                .setTabbarIconColor(iconSelectedTintColorId, iconTintColorId);
        getTabLayout().init(options);
    }
}
