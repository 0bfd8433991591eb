/*
 * Supplies one panel per entry in tabs, chosen by the entry's tag: a picset panel, a hotword
 * search frame, or a category recommendation frame. Panels are built lazily in instantiateItem and
 * kept in panelCache by position, so destroyItem only detaches the view and a later visit
 * reattaches the same panel through the host frame. Picset and category panels implement TabPage,
 * which gives the frame a tab key for logging and a RefreshTipPanel whose tip refreshAll hides.
 */
package com.obvito.pics.recommend.homenew;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.obvito.lib.panel.ESPanel;
import com.obvito.lib.utils.ESUtils;
import com.obvito.pics.app.AppConfig;
import com.obvito.pics.imagelist.SearchImageListFrame;
import com.obvito.pics.recommend.RecommendImageListFrame;
import com.obvito.pics.recommend.home.RecommendPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HomeNewPagerAdapter extends PagerAdapter {

    /**
     * Keyed by pager position and never cleared here, so a cached panel outlives the removal of
     * its view.
     */
    private Map<Integer, ESPanel> panelCache = new HashMap<>();
    /**
     * Cleared and refilled by HomeNewFrame.setupTabs before notifyDataSetChanged.
     */
    public final List<HomeTabItem> tabs = new ArrayList<>();
    private HomeNewFrame host;

    public HomeNewPagerAdapter(HomeNewFrame f) {
        this.host = f;
    }

    public TabPage getTabPage(int position) {
        ESPanel panel = panelCache.get(position);
        if (panel instanceof TabPage) {
            return (TabPage) panel;
        }
        return null;
    }

    /**
     * Hides the refresh tip in each cached TabPage; no page content is reloaded.
     */
    public void refreshAll() {
        for (ESPanel panel : panelCache.values()) {
            if (panel instanceof TabPage) {
                ((TabPage) panel).getRefreshPanel().hideTip();
            }
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only the view leaves the container; the panel stays in panelCache for reuse.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return tabs.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabs.get(position).title;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ESPanel panel = panelCache.get(position);
        if (panel == null) {
            HomeTabItem item = tabs.get(position);
            if (TextUtils.equals(item.tag, "picset")) {
                panel = new PicsetPagePanel(container.getContext());
            } else if (TextUtils.equals(item.tag, "hotword")) {
                // The search word comes from the keyword or the title, and the source from the
                // item or AppConfig's related recommend source.
                String word = ESUtils.ifEmpty(item.keyword, item.title);
                String source = ESUtils.ifEmpty(item.source, AppConfig.getRelatedRecommendSource());
                SearchImageListFrame f = new SearchImageListFrame(container.getContext(), source, word, "all", 2, "RecommendSearch", null);
                panel = f;
                f.setSwipeOffset(0);
            } else {
                // Every other tag, including the "favorite-day" tag that HomeTabConfig gives
                // categories, becomes a category frame that uses the tag as its recommend source.
                panel = new CategoryPagePanel(container.getContext(), item.tag, item.category);
            }
            panelCache.put(position, panel);
        }
        // Runs for cached panels too, reattaching the panel to the host on each instantiation.
        host.addChild(panel, container);
        return panel.getRootView();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    interface TabPage {
        String getTabKey();

        RefreshTipPanel getRefreshPanel();
    }

    class PicsetPagePanel extends RecommendPanel implements TabPage {
        private RefreshTipPanel refreshPanel;

        public PicsetPagePanel(Context c) {
            super(c);
        }

        @Override
        public RefreshTipPanel getRefreshPanel() {
            return refreshPanel;
        }

        @Override
        protected void onLoad() {
            super.onLoad();
            // Built after super.onLoad(), over the inherited recyclerFrame and layoutManager; its
            // refresh action reloads this panel.
            refreshPanel = new RefreshTipPanel(host, recyclerFrame, layoutManager, getTabKey()) {
                @Override
                protected void onRefreshTriggered() {
                    PicsetPagePanel.this.refresh();
                }
            };
            addChild(refreshPanel);
        }

        @Override
        public String getTabKey() {
            return "Picset";
        }
    }

    class CategoryPagePanel extends RecommendImageListFrame implements TabPage {
        private final String tabKey;

        public CategoryPagePanel(Context context, String recommendSource, String cat) {
            super(context, recommendSource, cat);
            tabKey = cat;
        }

        @Override
        public String getTabKey() {
            // The category is the tab key, with "default" given to ESUtils.ifEmpty as the
            // alternative.
            return ESUtils.ifEmpty(tabKey, "default");
        }

        @Override
        public RefreshTipPanel getRefreshPanel() {
            return refreshPanel;
        }

        private RefreshTipPanel refreshPanel;

        @Override
        protected void onLoad() {
            super.onLoad();
            refreshPanel = new RefreshTipPanel(host, recyclerFrame, layoutManager, getTabKey()) {
                @Override
                protected void onRefreshTriggered() {
                    CategoryPagePanel.this.refresh();
                }
            };
            addChild(refreshPanel);
        }
    }
}
