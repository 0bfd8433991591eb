/*
 * Shows the items of a list as ViewPager pages, with a row of indicator dots and optional timed
 * auto-advance. The constructor builds one dot per item, but only when there are two or more
 * items. onLoad installs the adapter, which creates a cell for each page through cellClass's
 * ESFrame constructor and keeps it in cells until the pager drops that page; onLoad also links
 * page changes to the dots. Auto-sliding runs on an ESTimer. It is paused on pause, when the app
 * goes to the background and when the screen turns off, and restarted on resume, foreground and
 * screen on. A page change not made by the timer turns auto-sliding off for good. destory must be
 * called after onLoad to release the timers, the cells and the screen receiver.
 */
package com.obvito.lib.ui.frame;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obvito.lib.R;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.app.ESNotificationCenter;
import com.obvito.lib.ui.cell.ESCell;
import com.obvito.lib.utils.ESTimer;
import com.obvito.lib.utils.ESUtils;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

/**
 * PageControl再包装
 * 翻页时按需创建ESCell并载入对应的数据项，带页面指示器和自动轮播
 */
public class ESPageControlFrame extends ESFrame {

    /**
     * Keeps a reference to the caller's list; the page count and page data are read from it when
     * needed.
     */
    private final List<?> items;
    /**
     * Holds only the pages the ViewPager currently keeps, keyed by position.
     */
    private final SparseArray<ESCell> cells = new SparseArray<ESCell>();
    private final Class<? extends ESCell> cellClass;
    private final LinearLayout pageControlLayout;
    private final ArrayList<ImageView> pageIndicators = new ArrayList<ImageView>();
    private final ViewPager viewPager;
    /**
     * Dot images for individual positions, set by setPageControlImageResource; a position without
     * an entry uses normalImageRes or selectedImageRes.
     */
    private final SparseIntArray normalImageResources = new SparseIntArray();
    private final SparseIntArray selectedImageResources = new SparseIntArray();
    private int normalImageRes, selectedImageRes;
    private CellPagerAdapter pagerAdapter;
    private int autoSlideInterval;
    private OnPageControlClickListenner pageControlClickListener;
    /**
     * Index of the page whose dot is drawn as selected; it starts as the constructor argument.
     */
    private int currentPage;
    private ViewPager.OnPageChangeListener pageChangeListener;

    // 是否为自动轮播的指示器更新
    private boolean programmaticSwitch = false;

    // 是否启用自动轮播，默认为启用。
    private boolean autoSlideEnabled = true, autoSlideLoop = false;

    /**
     * Screen on restarts auto-sliding and screen off pauses it. The receiver is registered in
     * onLoad and unregistered in destory.
     */
    private BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                startAutoSliding();
            } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                pauseAutoSliding();
            }
        }
    };

    /**
     * layoutTimer comes from setPageControlExpandLayout and autoSlideTimer from startAutoSliding;
     * destory releases both.
     */
    private ESTimer layoutTimer;
    private ESTimer autoSlideTimer;

    public ESPageControlFrame(Context context, List<?> items, int currentPage, Class<? extends ESCell> cellClass, int normalImageRes, int selectedImageRes) {
        super(context, R.layout.pagecontrol_frame);
        this.items = items;
        this.currentPage = currentPage;
        this.cellClass = cellClass;
        this.normalImageRes = normalImageRes;
        this.selectedImageRes = selectedImageRes;

        viewPager = (ViewPager) getRootView().findViewById(R.id.viewpager);
        pageControlLayout = (LinearLayout) getRootView().findViewById(R.id.pagecontrol);

        // A single page gets no dots, so pageIndicators stays empty. Every method that indexes
        // that list therefore needs at least two items.
        if (items.size() > 1) {
            for (int i = 0; i < items.size(); i++) {
                ImageView imageView = new ImageView(getContext());
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // Only the dot at the initial currentPage starts selected; a currentPage outside
                // the list leaves every dot normal.
                imageView.setImageResource(i == currentPage ? selectedImageRes : normalImageRes);
                pageControlLayout.addView(imageView, layoutParams);
                pageIndicators.add(imageView);
            }
        }
    }

    private void updateIndicator(int position) {
        // Calling with the current page changes nothing. Otherwise currentPage moves first, so
        // refreshIndicator draws the old dot as normal and the new dot as selected.
        if (currentPage != position) {
            int last = currentPage;
            currentPage = position;
            refreshIndicator(last);
            refreshIndicator(position);
        }
    }

    private void refreshIndicator(int index) {
        int resId;
        if (index == currentPage) {
            // The default of -1 separates "no entry for this position" from a stored resource id.
            resId = selectedImageResources.get(index, -1);
            if (resId < 0) resId = selectedImageRes;
        } else {
            resId = normalImageResources.get(index, -1);
            if (resId < 0) resId = normalImageRes;
        }
        // index must belong to a built dot; with fewer than two items the list is empty and get
        // throws IndexOutOfBoundsException.
        pageIndicators.get(index).setImageResource(resId);
    }

    public void destory() {
        if (layoutTimer != null) {
            layoutTimer.destroy();
            layoutTimer = null;
        }
        if (autoSlideTimer != null) {
            autoSlideTimer.destroy();
            autoSlideTimer = null;
        }
        // Views are removed and cells destroyed here directly, without going through the adapter's
        // destroyItem.
        viewPager.removeAllViews();
        for (int i = 0; i < cells.size(); i++) {
            ESCell cell = cells.get(cells.keyAt(i));
            if (cell != null) cell.destroy();
        }
        cells.clear();
        // unregisterReceiver throws IllegalArgumentException if onLoad never registered the
        // receiver.
        getActivity().unregisterReceiver(screenReceiver);
        super.destroy();
    }

    public ESCell getCurrentCell() {
        // Returns null when the cell for the current page has not been created yet.
        return cells.get(viewPager.getCurrentItem());
    }

    public int getCurrentItemIndex() {
        return viewPager.getCurrentItem();
    }

    public int getItemSize() {
        return items.size();
    }

    @Override
    protected void onLoad() {
        super.onLoad();
        pagerAdapter = new CellPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        // Called after setAdapter so that the requested start page exists.
        viewPager.setCurrentItem(currentPage);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
                if (pageChangeListener != null) pageChangeListener.onPageScrollStateChanged(state);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (pageChangeListener != null)
                    pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }

            @Override
            public void onPageSelected(int position) {
                // The dots follow every selection, whatever caused it.
                updateIndicator(position);
                // A timer tick sets programmaticSwitch just before switching pages, and this
                // branch clears it. Any other selection (a swipe, a dot click or setCurrentItem)
                // stops auto-sliding.
                if (programmaticSwitch) {
                    programmaticSwitch = false;
                } else {
                    stopAutoSliding();
                }
                if (pageChangeListener != null) pageChangeListener.onPageSelected(position);
            }
        });
        ESNotificationCenter notificationCenter = ESApplicationHelper.defaultNotificationCenter;
        // Background and foreground notifications only pause and restart the timer; a restart
        // still depends on autoSlideEnabled.
        notificationCenter.addObserver(this, "obvito.lib.common.APP_ENTER_BACKGROUND", new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                pauseAutoSliding();
            }
        });
        notificationCenter.addObserver(this, "obvito.lib.common.APP_ENTER_FOREGROUND", new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                startAutoSliding();
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // The receiver is registered on the activity, so destory must unregister it there.
        getActivity().registerReceiver(screenReceiver, filter);
    }

    @Override
    protected void onPause() {
        super.onPause();
        pauseAutoSliding();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startAutoSliding();
    }

    protected ESCell createCell(int position) {
        // 创建ESCell
        ESCell cell = null;
        if (cellClass != null) {
            try {
                Constructor cons = cellClass.getConstructor(ESFrame.class);
                // cellClass needs a public constructor that takes an ESFrame. If creation fails,
                // debugAssert reports it and a blank ESCell is used instead.
                cell = (ESCell) cons.newInstance(this);
            } catch (Exception e) {
                ESUtils.debugAssert("Can't create constructor " + cellClass.toString() + "(ESFrame frame)" + " - " + e);
                cell = new ESCell(this);
            }
        }
        // The result is null when cellClass is null, and instantiateItem dereferences it, so
        // cellClass must be non-null.
        return cell;
    }

    public void pauseAutoSliding() {
        // Unlike stopAutoSliding, this leaves autoSlideEnabled set, so startAutoSliding can resume
        // sliding later.
        if (autoSlideTimer != null) autoSlideTimer.destroy();
    }

    public void setCurrentItem(int item) {
        // Out-of-range indexes are ignored without any error.
        if (item >= 0 && item < getItemSize()) viewPager.setCurrentItem(item);
    }

    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    public void setOnPageControlClickListenner(OnPageControlClickListenner pageControlClickListener) {
        this.pageControlClickListener = pageControlClickListener;
    }

    public void setPageControlClickable(boolean clickable) {
        for (int i = 0; i < pageIndicators.size(); i++) {
            ImageView indicator = pageIndicators.get(i);
            indicator.setClickable(clickable);
            if (clickable) {
                // A final copy of i for the listener. A dot click also counts as a user change, so
                // it stops auto-sliding.
                final int fi = i;
                indicator.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        viewPager.setCurrentItem(fi);
                        if (pageControlClickListener != null) pageControlClickListener.onClick(fi);
                    }
                });
            } else {
                indicator.setOnClickListener(null);
            }
        }
    }

    /**
     * 扩散PageControl，页面指示器平均分布在屏幕宽度上
     *
     * @param topMargin
     * @param bottomMargin
     */
    public void setPageControlExpandLayout(int topMargin, int bottomMargin) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) pageControlLayout.getLayoutParams();
        lp.topMargin = topMargin;
        lp.bottomMargin = bottomMargin;
        pageControlLayout.setLayoutParams(lp);
        // The row stays hidden until the posted task has measured the dot widths, so the reflow is
        // never seen.
        pageControlLayout.setVisibility(View.INVISIBLE);
        layoutTimer = ESTimer.post(new Runnable() {
            @Override
            public void run() {
                if (pageIndicators.size() > 0) {

                    // 当前屏幕宽度
                    int fullWidth = getContext().getResources().getDisplayMetrics().widthPixels;

                    // 页面指示器间距
                    int avg = fullWidth / pageIndicators.size();

                    for (ImageView indicator : pageIndicators) {

                        // 单个页面指示器
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) indicator.getLayoutParams();
                        // Each dot gets an equal slot of the screen width. For example, 1080 px
                        // and 4 dots give avg 270, so a 30 px dot gets 120 px on each side and
                        // fills its 270 px slot. This uses the display width, not the parent's
                        // width.
                        lp.leftMargin = lp.rightMargin = (avg - indicator.getWidth()) / 2;
                        indicator.setLayoutParams(lp);
                    }
                }
                pageControlLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    public void setPageControlImageResource(int position, int normalResId, int selectedResId) {
        normalImageResources.put(position, normalResId);
        selectedImageResources.put(position, selectedResId);
        // Redraws the dot at once, so position must have a dot.
        refreshIndicator(position);
    }

    /**
     * 设置PageControl距离顶边和底边的距离
     *
     * @param margin       页面指示器之间的间距
     * @param topMargin
     * @param bottomMargin
     */
    public void setPageControlMargin(int margin, int topMargin, int bottomMargin) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) pageControlLayout.getLayoutParams();
        lp.topMargin = topMargin;
        lp.bottomMargin = bottomMargin;
        pageControlLayout.setLayoutParams(lp);
        for (ImageView indicator : pageIndicators) {
            LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) indicator.getLayoutParams();
            // Half the gap goes on each side, so neighbouring dots end up margin apart (20 gives
            // 10 + 10), and the two ends of the row get half a gap.
            lp2.leftMargin = lp2.rightMargin = margin / 2;
            indicator.setLayoutParams(lp2);
        }
    }

    public void startAutoSliding(int interval, boolean loop) {
        // The settings are stored first. Nothing starts unless the interval is positive, there are
        // two or more items and autoSlideEnabled is still true.
        autoSlideInterval = interval;
        autoSlideLoop = loop;
        startAutoSliding();
    }

    public void stopAutoSliding() {
        // Nothing in this class sets the flag back to true, so auto-sliding stays off after this
        // call.
        autoSlideEnabled = false;
        if (autoSlideTimer != null) autoSlideTimer.destroy();
    }

    public void setCurrentItem(int item, boolean smoothScroll) {
        if (item >= 0 && item < getItemSize()) viewPager.setCurrentItem(item, smoothScroll);
    }

    public void startAutoSliding() {
        if (autoSlideEnabled && getItemSize() > 1) {
            int delay = autoSlideInterval;
            // An interval of 0, the value until startAutoSliding(interval, loop) is called, means
            // no auto-sliding.
            if (delay <= 0) return;
            // Clears a flag left by a tick whose switch never fired onPageSelected, so the next
            // user change still stops sliding.
            programmaticSwitch = false;
            // Destroys any existing timer first, so only one timer runs at a time.
            if (autoSlideTimer != null) autoSlideTimer.destroy();
            autoSlideTimer = ESTimer.schedule(delay, new Runnable() {
                @Override
                public void run() {
                    // With 3 items at index 2, jump becomes 3. With loop on it wraps to 0;
                    // otherwise sliding stops for good.
                    int jump = getCurrentItemIndex() + 1;
                    if (jump >= getItemSize()) {
                        if (autoSlideLoop) {
                            jump = 0;
                        } else {
                            stopAutoSliding();
                            return;
                        }
                    }
                    programmaticSwitch = true;
                    setCurrentItem(jump, true);
                }
            }, 2000L);
        }
    }

    private class CellPagerAdapter extends PagerAdapter {

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // A cell must exist for this position; it is destroyed before its view leaves the
            // container.
            cells.get(position).destroy();
            cells.remove(position);
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ESCell cell = createCell(position);
            cell.position = position;
            cells.put(position, cell);
            cell.loadContent(items.get(position));
            // The view is added at index 0. The root view itself serves as the page key and is
            // matched by identity in isViewFromObject.
            container.addView(cell.getRootView(), 0);
            return cell.getRootView();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }

    public interface OnPageControlClickListenner {
        void onClick(int position);
    }

}
