/*
 * Shows one page per data item in a ViewPager that is also the root view, creating each page panel
 * lazily through createPage. The adapter caches each created panel by position and loads it only
 * once. destroyItem only detaches the page's view, so returning to a position reattaches the same
 * panel. Page panels are not added as children of this panel, so this panel's lifecycle calls do
 * not reach them.
 */
package com.obvito.lib.panel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ESPagerPanel<DATA> extends ESPanel {

  private final ViewPager viewPager;
  private final DataPagerAdapter<DATA> pagerAdapter;
  private final List<DATA> pageData = new ArrayList<>();

  public ESPagerPanel(Context context, List<DATA> data) {
    super(new ViewPager(context));
    viewPager = (ViewPager) getRootView();
    pageData.addAll(data);
    // The adapter receives the caller's list rather than the pageData copy, and getCount reads
    // that list.
    pagerAdapter = new DataPagerAdapter<DATA>(data) {
      @Override
      protected ESPanel createPanel(int position, DATA data) {
        return createPage(position, data);
      }
    };
    viewPager.setAdapter(pagerAdapter);
  }

  protected abstract ESPanel createPage(int position, DATA data);

  public ViewPager getViewPager() {
    return viewPager;
  }

  private static abstract class DataPagerAdapter<DATA> extends PagerAdapter {

    private List<DATA> dataList;
    /**
     * Keyed by position; entries are never removed, so every visited page panel stays referenced.
     */
    private Map<Integer, ESPanel> panelCache = new HashMap<Integer, ESPanel>();

    public DataPagerAdapter(List<DATA> data) {
      dataList = data;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
      container.removeView((View) object);
    }

    @Override
    public int getCount() {
      return dataList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
      ESPanel panel = panelCache.get(position);
      if (panel == null) {
        panel = createPanel(position, dataList.get(position));
        panelCache.put(position, panel);
        panel.load();
      }
      container.addView(panel.getRootView());
      // The root view is the page key, which matches the identity test in isViewFromObject and the
      // cast in destroyItem.
      return panel.getRootView();
    }

    protected abstract ESPanel createPanel(int position, DATA data);

    @Override
    public boolean isViewFromObject(View view, Object object) {
      return view == object;
    }
  }

}
