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
import com.bytedance.bdtracker.fp;
import com.bytedance.bdtracker.oq;
import com.bytedance.bdtracker.rr;
import com.bytedance.bdtracker.up;
import com.obvito.lib.common.app.EventReporter;
import com.obvito.pics.favorite.FavoritePage;
import com.obvito.pics.favorite.FavoriteStore;
import com.obvito.lib.ui.activity.CaptionToolbarActivity;
import com.obvito.pics.search.SearchResultPage;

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
 * Shows one tab per key: "Recent" first, then each key from d.C(). Each tab is backed by a page
 * the adapter creates.
 */
public class HistroyActivity extends CaptionToolbarActivity {

    private HistoryPagerAdapter pagerAdapter;
    private List<String> tabKeys = new ArrayList<>();
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setCaption(R.string.favorite_tab_recent);
        initToolbar();

        setContentPage(new oq(this, R.layout.history_contrainer_frame) {
            @Override
            protected void r() {
                super.r();

                // "Recent" must stay at index 0. The adapter builds a SearchResultPage for this
                // key and a FavoritePage for every other key.
                tabKeys.add("Recent");
                for (String s : d.C()) {
                    tabKeys.add(s);

                    // Reported once per extra tab each time r() runs.
                    EventReporter.report("MyFavoriteCardClick", "ShowReserve", s);
                }

                pagerAdapter = new HistoryPagerAdapter(this, tabKeys);
                viewPager = (ViewPager) a(R.id.view_pager);
                viewPager.setAdapter(pagerAdapter);

                MagicIndicator magicIndicator = (MagicIndicator) a(R.id.magic_indicator);
                magicIndicator.setBackgroundColor(Color.WHITE);
                CommonNavigator navigator = new CommonNavigator(h());
                navigator.setAdjustMode(true);
                navigator.setAdapter(new CommonNavigatorAdapter() {
                    @Override
                    public int getCount() {
                        return tabKeys == null ? 0 : tabKeys.size();
                    }

                    @Override
                    public IPagerTitleView getTitleView(Context context, final int position) {
                        SimplePagerTitleView titleView = new SimplePagerTitleView(context);
                        titleView.setText(getTabTitle(tabKeys.get(position)));
                        titleView.setNormalColor(h().getResources().getColor(R.color.design_sencond_text_rgb));
                        titleView.setSelectedColor(h().getResources().getColor(R.color.design_main_color));
                        titleView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Each title view captures its own position, so a tap moves the
                                // pager to that tab's page.
                                viewPager.setCurrentItem(position);
                            }
                        });
                        return titleView;
                    }

                    @Override
                    public IPagerIndicator getIndicator(Context context) {
                        LinePagerIndicator indicator = new LinePagerIndicator(context);
                        indicator.setLineHeight(up.a(2.0F));
                        indicator.setColors(h().getResources().getColor(R.color.design_main_color));
                        return indicator;
                    }
                });
                magicIndicator.setNavigator(navigator);
                // Keeps the indicator's selection and scroll in step with pager swipes.
                ViewPagerHelper.bind(magicIndicator, viewPager);
            }
        });

        setMenu(R.menu.recent_albumlist, new CaptionToolbarActivity.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.action_clear) {

                    // Relies on viewPager and pagerAdapter already being set in r(). The current
                    // item has been instantiated, so getPage returns its page.
                    int cur = viewPager.getCurrentItem();
                    oq ri = pagerAdapter.getPage(cur);
                    if (ri instanceof SearchResultPage) {
                        ((SearchResultPage) ri).clear();
                    } else {
                        // Every key other than "Recent" gets a FavoritePage, so the cast further
                        // down holds.
                        String key = tabKeys.get(cur);
                        fp fs = new FavoriteStore();

                        long countLocal = fs.a(key, "updtoServer=0");
                        // Only nonzero counts are reported. For example, 29 is sent as 29, 47 as
                        // 40 and 345 as 300.
                        if (countLocal > 0) {
                            String evName = "Del" + key;
                            // Round larger counts down to tens or hundreds
                            if (countLocal >= 30) {
                                if (countLocal < 300)
                                    countLocal = (countLocal / 10) * 10;
                                else
                                    countLocal = (countLocal / 100) * 100;
                            }
                            EventReporter.report("MyFavoriteCardClick", evName, String.valueOf(countLocal));
                        }

                        ContentValues values = new ContentValues();
                        values.put("deleted", 1);
                        values.put("updtoServer", 0);
                        long countServer = fs.d(key, values);
                        // rr.d is only called when fs.d returns a positive count. The reported
                        // count uses the same rounding, e.g. 120 stays 120 and 305 becomes 300.
                        if (countServer > 0) {
                            rr.d.b(key);
                            rr.d.c(key);
                            String evName = "DelSvr" + key;
                            // Round larger counts down to tens or hundreds
                            if (countServer >= 30) {
                                if (countServer < 300)
                                    countServer = (countServer / 10) * 10;
                                else
                                    countServer = (countServer / 100) * 100;
                            }
                            EventReporter.report("MyFavoriteCardClick", evName, String.valueOf(countServer));
                        }

                        FavoritePage fp = (FavoritePage) ri;
                        fp.clear();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Any key other than the three named ones, "Recent" included, gets the recent-search title.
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
        return getContext().getResources().getString(res);
    }

    /**
     * Pages are cached by position and never evicted. A tab swiped away and back reuses the same
     * page object and keeps its state.
     */
    public class HistoryPagerAdapter extends PagerAdapter {
        private Map<Integer, oq> pages = new HashMap<>();
        private oq host;
        private List<String> keys;

        public HistoryPagerAdapter(oq host, List<String> keys) {
            this.keys = keys;
            this.host = host;
        }

        public oq getPage(int pos) {
            return pages.get(pos);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only the view is detached; the page stays in pages for reuse.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return keys == null ? 0 : keys.size();
        }

        @Override
        public int getItemPosition(Object object) {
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
            oq ri = pages.get(position);

            if (ri == null) {
                String key = keys.get(position);

                if (TextUtils.equals(key, "Recent")) {
                    ri = new SearchResultPage(getContext(), "Recent");
                } else {
                    FavoritePage page = new FavoritePage(getContext(), key) {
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
            // Also runs for cached pages, so a reused page's view is attached to the container
            // again.
            host.a(ri, container);
            // The returned view is the item key, matched by identity in isViewFromObject.
            return ri.j();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
