/*
 * Builds a tabbed history screen with one page for the recent list and one page per history table
 * that the favourite database reports, and binds a MagicIndicator tab strip to a ViewPager. The
 * tab keys are gathered inside the attached frame's onLoad(), and the pager adapter, the tab strip
 * and the clear menu handler all share that one list. The clear action works on the current page.
 * The recent list clears itself. For a table page, the rows are marked deleted and pending upload,
 * the table is queued for sync, rounded counts go to analytics, and then the page is cleared.
 */
package com.obvito.pics.profile;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bstoneinfo.pics.R;
import app.pic.sync.FavoriteDataSource;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.ui.frame.ESFrame;
import com.obvito.lib.utils.ESUtils;
import com.obvito.pics.favorite.FavoriteDatabase;
import com.obvito.pics.favorite.FavoritePage;
import com.obvito.lib.ui.activity.CaptionToolbarActivity;
import com.obvito.pics.search.FavoriteListFrame;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.lucode.hackware.magicindicator.MagicIndicator;
import net.lucode.hackware.magicindicator.ViewPagerHelper;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.CommonNavigator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import net.lucode.hackware.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;

/**
 * Shows one tab per key: "Recent" first, then each history table the favourite database holds. Each tab is backed by a page
 * the adapter creates.
 */
public class HistroyActivity extends CaptionToolbarActivity {

    /**
     * Created in onLoad() and read by the clear menu handler, so it stays null until the frame has
     * loaded.
     */
    private HistoryPagerAdapter pagerAdapter;
    /**
     * Tab keys in display order. The adapter and the tab strip both read this same list object, so
     * tab positions and page positions always match.
     */
    private List<String> tabKeys = new ArrayList<>();
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCaption(R.string.favorite_tab_recent);

        // The views are looked up inside this frame's onLoad(), from the frame's own layout.
        attachFrame(new ESFrame(this, R.layout.history_contrainer_frame) {
            @Override
            protected void onLoad() {
                super.onLoad();

                // "Recent" must stay at index 0. The adapter builds a SearchResultPage for this
                // key (the recent searches) and a FavoritePage for every other key.
                tabKeys.add("Recent");
                for (String s : new FavoriteDatabase().getHistoryTables()) {
                    tabKeys.add(s);

                    // Reported once per extra tab each time onLoad() runs.
                    ESEventAnalyses.event("MyFavoriteCardClick", "ShowReserve", s);
                }

                // The frame itself is passed as the host, so each page frame becomes its child
                // when the pager instantiates it.
                pagerAdapter = new HistoryPagerAdapter(this, tabKeys);
                viewPager = (ViewPager) findViewById(R.id.view_pager);
                viewPager.setAdapter(pagerAdapter);

                MagicIndicator magicIndicator = (MagicIndicator) findViewById(R.id.magic_indicator);
                magicIndicator.setBackgroundColor(Color.WHITE);
                CommonNavigator navigator = new CommonNavigator(getContext());
                // Adjust mode spreads the titles across the width of the strip.
                navigator.setAdjustMode(true);
                navigator.setAdapter(new CommonNavigatorAdapter() {
                    @Override
                    public int getCount() {
                        return tabKeys == null ? 0 : tabKeys.size();
                    }

                    @Override
                    public IPagerTitleView getTitleView(Context context, final int position) {
                        SimplePagerTitleView titleView = new SimplePagerTitleView(context);
                        // The title comes from getTabTitle, so "Recent" and any table name it does
                        // not know both show the recent-search string.
                        titleView.setText(getTabTitle(tabKeys.get(position)));
                        titleView.setNormalColor(getContext().getResources().getColor(R.color.design_sencond_text_rgb));
                        titleView.setSelectedColor(getContext().getResources().getColor(R.color.design_main_color));
                        titleView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Each title view captures its own position, so a tap jumps the
                                // pager straight to the matching page.
                                viewPager.setCurrentItem(position);
                            }
                        });
                        return titleView;
                    }

                    @Override
                    public IPagerIndicator getIndicator(Context context) {
                        LinePagerIndicator indicator = new LinePagerIndicator(context);
                        indicator.setLineHeight(ESUtils.dip2px(2.0F));
                        indicator.setColors(getContext().getResources().getColor(R.color.design_main_color));
                        return indicator;
                    }
                });
                magicIndicator.setNavigator(navigator);
                // After this binding, the indicator follows the pager's scrolling and page
                // selection.
                ViewPagerHelper.bind(magicIndicator, viewPager);
            }
        });

        addToolbarMenuButton(R.menu.recent_albumlist, new ToolbarMenuListener() {
            @Override
            public boolean onMenuItemSelected(MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.action_clear) {

                    // Relies on viewPager and pagerAdapter already being set in onLoad(). The current
                    // item has been instantiated, so getPage returns its page.
                    int cur = viewPager.getCurrentItem();
                    ESFrame ri = pagerAdapter.getPage(cur);
                    if (ri instanceof FavoriteListFrame) {
                        ((FavoriteListFrame) ri).clear();
                    } else {
                        // For table pages, the tab key is also the name of the database table.
                        String key = tabKeys.get(cur);
                        FavoriteDatabase fs = new FavoriteDatabase();

                        // Counts the rows not yet uploaded (updtoServer=0), only so they can be
                        // reported before the update marks them deleted.
                        long countLocal = fs.getRecordCount(key, "updtoServer=0");
                        if (countLocal > 0) {
                            // For the key "Wallpaper" the event is named "DelWallpaper". A count
                            // of 47 is reported as 40, 29 is reported as 29, and 1234 is reported
                            // as 1200.
                            String evName = "Del" + key;
                            // Round larger counts down to tens or hundreds
                            if (countLocal >= 30) {
                                if (countLocal < 300)
                                    countLocal = (countLocal / 10) * 10;
                                else
                                    countLocal = (countLocal / 100) * 100;
                            }
                            ESEventAnalyses.event("MyFavoriteCardClick", evName, String.valueOf(countLocal));
                        }

                        // The rows are soft-deleted: each is flagged deleted and reset to not
                        // uploaded, so the sync source sees them as pending changes.
                        ContentValues values = new ContentValues();
                        values.put("deleted", 1);
                        values.put("updtoServer", 0);
                        long countServer = fs.update(key, values);
                        // The sync is only called when the update returns a positive count. The reported
                        // count uses the same rounding, e.g. 120 stays 120 and 305 becomes 300.
                        if (countServer > 0) {
                            // The table is marked dirty first, and then an upload is requested for
                            // that same table.
                            FavoriteDataSource.INSTANCE.markDirtyForTable(key);
                            FavoriteDataSource.INSTANCE.requestUpload(key);
                            String evName = "DelSvr" + key;
                            // Round larger counts down to tens or hundreds
                            if (countServer >= 30) {
                                if (countServer < 300)
                                    countServer = (countServer / 10) * 10;
                                else
                                    countServer = (countServer / 100) * 100;
                            }
                            ESEventAnalyses.event("MyFavoriteCardClick", evName, String.valueOf(countServer));
                        }

                        // The cast holds because the adapter creates a FavoritePage for every key
                        // except "Recent". The page is cleared only after the database update.
                        FavoritePage fp = (FavoritePage) ri;
                        fp.clear();
                    }
                    // Returning true marks the clear item as handled. Any other menu item falls
                    // through to false.
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Maps a tab key to its title. Three known table names get their own strings, and every other
     * key falls back to the recent-search title.
     */
    private String getTabTitle(String key) {
        int res;
        if (TextUtils.equals(key, "SaveFile"))
            res = R.string.favorite_tab_save;
        else if (TextUtils.equals(key, "SocialShare"))
            res = R.string.favorite_tab_share;
        else if (TextUtils.equals(key, "Wallpaper"))
            res = R.string.favorite_tab_wallpaper;
        else
            res = R.string.histroy_recent_search;
        return getResources().getString(res);
    }

    /**
     * Pager adapter over the tab keys. It builds each page frame the first time its position is
     * shown and keeps it in a map keyed by position, so a page that was destroyed is attached
     * again rather than rebuilt.
     */
    public class HistoryPagerAdapter extends PagerAdapter {
        /**
         * Nothing is ever removed from this map, so it holds a frame for every position that has
         * been instantiated at least once.
         */
        private Map<Integer, ESFrame> pages = new HashMap<>();
        private ESFrame host;
        private List<String> keys;

        public HistoryPagerAdapter(ESFrame host, List<String> keys) {
            this.keys = keys;
            this.host = host;
        }

        /**
         * Returns null for any position the pager has not yet instantiated.
         */
        public ESFrame getPage(int pos) {
            return pages.get(pos);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only the view is detached here. The frame stays cached in pages for reuse.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return keys == null ? 0 : keys.size();
        }

        @Override
        public int getItemPosition(Object object) {
            // Finds the page by the text of its view: it returns that text's index in keys, or
            // POSITION_NONE when the text is not a key.
            TextView view = (TextView) object;
            String key = view.getText().toString();
            int idx = keys.indexOf(key);
            if (idx >= 0)
                return idx;
            else
                return POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String key = keys.get(position);
            return getTabTitle(key);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ESFrame ri = pages.get(position);

            // The first visit to a position builds its frame, and later visits reuse the cached
            // frame.
            if (ri == null) {
                String key = keys.get(position);

                if (TextUtils.equals(key, "Recent")) {
                    ri = new FavoriteListFrame(HistroyActivity.this, "Recent");
                } else {
                    // Table pages are shown with no header rows and in history mode.
                    FavoritePage page = new FavoritePage(HistroyActivity.this, key) {
                        @Override
                        protected int getHeaderCount() {
                            return 0;
                        }
                    };
                    page.setHistoryMode(true);
                    ri = page;
                }
                pages.put(position, ri);
            }
            // Every call, for a new or a cached frame, attaches the frame to the host inside the
            // container. The root view it returns serves as the pager's page object.
            host.addChild(ri, container);
            return ri.getRootView();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // A plain identity test is enough because instantiateItem returns the root view itself
            // as the page object.
            return view == object;
        }
    }
}
