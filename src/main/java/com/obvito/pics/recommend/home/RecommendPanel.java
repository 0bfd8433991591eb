/*
 * Shows a pull-to-refresh list of 3x3 picture sets fetched as JSON from the recommend endpoint,
 * with native ad cells mixed in. The anonymous data source picks a page number per request, parses
 * each JSON object into a PicsetCell of at most nine pictures, shuffles the cells and inserts ad
 * cells. The refreshing flag is shared by refresh(), the swipe listener and the data source
 * callbacks: it is set before reloadData and cleared by the next success or failure callback,
 * which then updates the list and spinner on the UI thread. Every ad a cell takes is kept in
 * adList so destroy() can release it.
 */
package com.obvito.pics.recommend.home;

import android.content.Context;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.pic.sync.ServerRequest;
import ads.ui.AdViewHelper;
import ads.ui.ImageLoader;

import com.bstoneinfo.pics.R;
import com.obvito.lib.ad.ESAdObject;
import com.obvito.lib.ad.ESNativeAdItem;
import com.obvito.lib.ad.ESNativeAdLoader;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.app.ESConfig;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.data.ESDataSource;
import com.obvito.lib.data.ESUrlJsonDataSource;
import com.obvito.lib.panel.ESPanel;
import com.obvito.lib.ui.frame.ESRecyclerFrame;
import com.obvito.lib.ui.frame.ESRecyclerViewHolder;
import com.obvito.lib.utils.ESUtils;
import com.obvito.lib.view.ESImageView;
import com.obvito.pics.app.AppConfig;
import com.obvito.pics.data.ImageListLoadTracker;
import com.obvito.pics.data.PictureItem;
import com.obvito.pics.imagelist.SearchImageDataSource;
import com.obvito.pics.imageslide.ImageSlideActivity;
import com.obvito.pics.recommend.ReportHelper;
import com.obvito.pics.recommend.ShuffleBag;

import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecommendPanel extends ESPanel {
    /**
     * Lets an ad cell ask the panel to drop it, passing the ad and the cell's current adapter
     * position.
     */
    private interface AdRemoveListener {
        void onAdClosed(ESNativeAdItem adItem, int position);
    }

    /**
     * Common base so one recycler frame can hold both picture-set and ad cells.
     */
    abstract static class RecyclerCell implements ESRecyclerFrame.IRecyclerViewItem {

    }

    private class PicsetCell extends RecyclerCell {
        /**
         * Grid slots in row-major order; picture i is shown in imageIds[i], so picItems may hold
         * at most nine entries, which parseItem keeps.
         */
        private final int[] imageIds = {
                R.id.imageView11, R.id.imageView12, R.id.imageView13,
                R.id.imageView21, R.id.imageView22, R.id.imageView23,
                R.id.imageView31, R.id.imageView32, R.id.imageView33
        };

        String keyword;
        ArrayList<PictureItem> picItems = new ArrayList<>();
        /**
         * Sum of popSum over the kept pictures, built up in parseItem.
         */
        int popularity = 0;

        @Override
        public int getLayoutResource() {
            return R.layout.home_3x3_series_pic_cell;
        }

        @Override
        public void bindViewHolder(ESRecyclerViewHolder holder, int position) {
            holder.setText(com.obvito.lib.R.id.tv_title, AdViewHelper.stripKeywordSuffix(keyword));
            holder.setText(R.id.tv_popsum, String.valueOf(popularity));

            View titleLayout = holder.getView(R.id.title_layout);
            ViewGroup.MarginLayoutParams titleLp = (ViewGroup.MarginLayoutParams) titleLayout.getLayoutParams();
            // Holders are recycled and topMargin is overwritten below, so the inflated margin is
            // stored in a tag on first bind. Row 0 then gets 16dp, and a holder later reused at
            // position 3 gets the stored margin back.
            if (titleLayout.getTag(R.id.title_layout) == null) {
                titleLayout.setTag(R.id.title_layout, titleLp.topMargin);
            }
            titleLp.topMargin = position == 0 ? ESUtils.dip2px(16) : (Integer) titleLayout.getTag(R.id.title_layout);
            titleLayout.setLayoutParams(titleLp);

            final View moreButton = holder.getView(R.id.iv_more);
            holder.setClickListener(moreButton, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PopupMenu menu = new PopupMenu(getContext(), moreButton);
                    MenuInflater inflater = menu.getMenuInflater();
                    inflater.inflate(R.menu.popular_image_item, menu.getMenu());
                    // Any menu item sends the same report for this keyword; the chosen item is not
                    // checked.
                    menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem item) {
                            ReportHelper.report(getActivity(), 10, keyword, null);
                            return true;
                        }
                    });
                    menu.show();
                }
            });

            for (int i = 0; i < picItems.size(); i++) {
                ESImageView imageView = (ESImageView) holder.getView(imageIds[i]);
                imageView.setVisibility(View.VISIBLE);
                ViewGroup.LayoutParams lp = imageView.getLayoutParams();
                lp.width = imageSize;
                lp.height = imageSize;
                imageView.setLayoutParams(lp);

                new ImageLoader(imageView, picItems.get(i)).load();

                // Captures the loop index so the slideshow opens at the tapped picture.
                final int finalIndex = i;
                holder.setClickListener(imageView, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ESDataSource<PictureItem> dataSource;
                        // Either a keyword search source lets the slideshow page past these
                        // pictures, or EmptyDataSource limits it to the set.
                        if (AppConfig.isRelatedSlidePicset()) {
                            SearchImageDataSource provider = new SearchImageDataSource(keyword, "all", null);
                            provider.setSearchType(AppConfig.getRelatedRecommendSource());
                            dataSource = provider;
                        } else {
                            dataSource = new EmptyDataSource();
                        }
                        ImageSlideActivity.start(getActivity(), dataSource, picItems, finalIndex, true, 10, "PicSet", null);
                        ESEventAnalyses.event("Picset", "Action", "ClickItem");
                    }

                    // A data source that never loads anything beyond the given items.
                    class EmptyDataSource extends ESDataSource<PictureItem> {
                        EmptyDataSource() {
                            // Sets the inherited field as well as overriding isDataEnd, so both
                            // report the end of data.
                            dataEnd = true;
                        }

                        @Override
                        public boolean isDataEnd() {
                            return true;
                        }

                        @Override
                        public void loadData() {

                        }
                    }
                });
            }
            // Unused slots become INVISIBLE, not GONE, so the grid keeps its 3x3 shape. This also
            // hides pictures a recycled holder showed before; with 7 pictures, slots 7 and 8 are
            // hidden.
            for (int i = picItems.size(); i < imageIds.length; i++) {
                holder.getView(imageIds[i]).setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Holds one native ad, fetched on the first bind while native ads are enabled and reused on
     * later binds.
     */
    private class NativeAdCell extends RecyclerCell {
        ESNativeAdItem adItem;
        private final String label;
        private AdRemoveListener adRemoveListener;
        /**
         * Holder from the latest bind, used to find this cell's position when its ad is closed.
         */
        private ESRecyclerViewHolder boundHolder;

        public NativeAdCell(String label) {
            this.label = label;
        }

        public void setAdRemoveListener(AdRemoveListener adRemoveListener) {
            this.adRemoveListener = adRemoveListener;
        }

        @Override
        public int getLayoutResource() {
            return R.layout.home_ad_container;
        }

        @Override
        public void bindViewHolder(ESRecyclerViewHolder holder, final int position) {
            FrameLayout adContainer = (FrameLayout) holder.getView(R.id.ad_container);
            if (ESAdObject.isAdEnable("native_main")) {
                if (adItem == null) {
                    adItem = getNativeAdLoader().getAd(getActivity());
                    // When the loader has no ad, the bind stops and the container keeps whatever
                    // it already holds.
                    if (adItem == null) {
                        return;
                    }

                    adList.add(adItem);
                    adItem.addListener(new ESNativeAdItem.ESNativeAdItemListener() {
                        @Override
                        public void adShown() {

                        }

                        @Override
                        public void adClicked() {
                            // A click swaps in a fresh ad when one is available and reattaches
                            // this same listener, so later clicks and closes still work. The view
                            // is not rebound here, so the new ad shows on the next bind.
                            ESNativeAdItem nextAd = getNativeAdLoader().getAd(getActivity());
                            if (nextAd != null) {
                                adItem.destroy();
                                adList.remove(adItem);

                                adItem = nextAd;
                                adList.add(adItem);
                                adItem.addListener(this);
                            }
                        }

                        @Override
                        public void adClosed() {
                            if (adRemoveListener != null) {
                                // The holder of the latest bind shows the ad; its adapter position
                                // follows cells removed or inserted since.
                                adRemoveListener.onAdClosed(adItem, boundHolder.getAdapterPosition());
                            }
                        }
                    });
                }
                boundHolder = holder;
                AdViewHelper.bindNativeAdItemFullWidth(adContainer, adItem, R.layout.home_ad, label);
            } else if (adItem != null) {
                adItem.destroy();
                adList.remove(adItem);
                adItem = null;
                adContainer.removeAllViews();
            }
        }
    }

    private static final int itemSpacing = ESUtils.dip2px(2);
    private static final int sidePadding = ESUtils.dip2px(16);
    /**
     * Width of one square grid image: screen width minus two gaps and two side paddings, divided
     * by three. If dip2px gives 6 and 48 on a 1080px screen, the size is (1080-12-96)/3 = 324. It
     * is computed once, when the class loads.
     */
    private static final int imageSize = (ESApplicationHelper.getContext().getResources().getDisplayMetrics().widthPixels - itemSpacing * 2 - sidePadding * 2) / 3;
    protected final SmoothScrollLinearLayoutManager layoutManager;
    protected final ESRecyclerFrame<RecyclerCell> recyclerFrame;

    protected final ESUrlJsonDataSource<RecyclerCell> dataSource;
    /**
     * True from the start of a refresh until its first success or failure callback; it also makes
     * refresh() ignore calls while a refresh is running.
     */
    private boolean refreshing;
    private final List<ESNativeAdItem> adList = new ArrayList<>();

    private ImageListLoadTracker picsetLoader;

    private ESNativeAdLoader getNativeAdLoader() {
        return ESNativeAdLoader.get("native_main");
    }

    public RecommendPanel(Context context) {
        super(new RelativeLayout(context));
        layoutManager = new SmoothScrollLinearLayoutManager(getContext());
        recyclerFrame = new ESRecyclerFrame<>(context, layoutManager);
        dataSource = new ESUrlJsonDataSource<RecyclerCell>("items") {
            // Page count comes from config, default 100; each request's page is pager.next().
            private final ShuffleBag pager = new ShuffleBag(ESConfig.getInteger(100, "recommend.pics_total_pages"));

            private void onLoadFailed() {
                recyclerFrame.getSwipeRefreshLayout().setRefreshing(false);
                Toast.makeText(RecommendPanel.this.getContext(), R.string.refresh_failed, Toast.LENGTH_SHORT).show();
                // Called on both outcomes so subclasses can react once a refresh ends.
                onLoadFinished();
            }

            private void onLoadSucceeded() {
                // A completed refresh replaces the list, so the old cells are cleared.
                recyclerFrame.clear();
                recyclerFrame.getSwipeRefreshLayout().setRefreshing(false);
                onLoadFinished();
            }

            // Shuffles the picsets and inserts a native ad cell into every group of five.
            @Override
            protected List<RecyclerCell> parseItems(JSONArray jsonArray) {
                List<RecyclerCell> items = super.parseItems(jsonArray);
                Collections.shuffle(items);

                // Inserts (n+2)/5 ads, working backwards so each insert leaves earlier targets
                // unshifted. With 10 picsets, i runs 1 then 0: the inserts at 6 and then 1 leave
                // ads at positions 1 and 7, with five picsets between them.
                for (int i = (items.size() + 2) / 5 - 1; i >= 0; i--) {
                    NativeAdCell adCell = new NativeAdCell("picset");
                    adCell.setAdRemoveListener(createAdRemoveListener());
                    items.add(i * 5 + 1, adCell);
                }
                return items;
            }

            @Override
            protected boolean isDataFinished(JSONObject jsonObj) {
                // A missing flag means more pages can follow.
                return jsonObj.optBoolean("is_data_finished", false);
            }

            @Override
            public void notifyFail(Exception e) {
                // Only the load started by a refresh resets the flag and updates the UI. This is
                // posted to the UI thread because it touches views and shows a Toast; paging loads
                // go straight to super.
                if (refreshing) {
                    refreshing = false;

                    RecommendPanel.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onLoadFailed();
                        }
                    });
                }
                super.notifyFail(e);
            }

            @Override
            public void notifySuccess(List<RecyclerCell> data, boolean dataEnd) {
                if (refreshing) {
                    refreshing = false;

                    RecommendPanel.this.getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onLoadSucceeded();
                        }
                    });
                }
                super.notifySuccess(data, dataEnd);
            }

            @Override
            protected String getUrl() {
                // Request URL is the recommend API base, then "/picset/", then the page number.
                return ServerRequest.getServerApi("recommend.query") + "/picset/" + pager.next();
            }

            @Override
            protected PicsetCell parseItem(JSONObject obj) {
                PicsetCell picset = new PicsetCell();
                picset.keyword = obj.optString("keyword");
                JSONArray jArray = obj.optJSONArray("items");
                // At most nine entries are read, one per grid slot; null entries are skipped, so a
                // set may have fewer.
                for (int i = 0; i < Math.min(jArray.length(), 9); i++) {
                    JSONObject jObj = jArray.optJSONObject(i);
                    if (jObj != null) {
                        PictureItem picItem = new PictureItem();
                        picItem.parseJson(jObj);
                        // Each picture carries its set's keyword.
                        picItem.searchWord = picset.keyword;

                        picset.popularity += picItem.popSum;
                        picset.picItems.add(picItem);
                    }
                }
                return picset;
            }
        };
        // Disk cache minutes come from config, default 0; the connection timeout is 30 seconds.
        dataSource.setCacheMinutes(ESConfig.getInteger(0, "DiskCache", "CacheMinutes", "Recommend"));
        dataSource.setConnectionTimeout(30000);
    }

    private AdRemoveListener createAdRemoveListener() {
        return new AdRemoveListener() {
            @Override
            public void onAdClosed(ESNativeAdItem adItem, int position) {
                // A null ad is ignored; otherwise the ad is released and the cell at the given
                // position is removed.
                if (adItem != null) {
                    adItem.destroy();
                    adList.remove(adItem);

                    recyclerFrame.removeItem(position);
                }
            }
        };
    }

    @Override
    public void destroy() {
        // Releases the data source, the load tracker's listener and every ad still tracked.
        dataSource.destroy();
        picsetLoader.unregisterListener();
        for (ESNativeAdItem item : adList) {
            item.destroy();
        }
        super.destroy();
    }

    @Override
    protected void onLoad() {
        super.onLoad();

        addChild(recyclerFrame);
        final SwipeRefreshLayout swipeRefreshLayout = recyclerFrame.getSwipeRefreshLayout();
        swipeRefreshLayout.setEnabled(true);
        swipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        swipeRefreshLayout.setColorSchemeResources(com.obvito.lib.R.color.design_main_color);
        // Spinner moves from 48dp above the top to 32dp below it.
        int top = -ESUtils.dip2px(48);
        int end = ESUtils.dip2px(32);
        swipeRefreshLayout.setProgressViewOffset(false, top, end);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Swipe path: same flag and reload as refresh(), but with no scroll to top and no
                // forced spinner, since the gesture already shows it.
                refreshing = true;
                dataSource.reloadData();
                onRefreshStarted();
            }
        });

        this.picsetLoader = new ImageListLoadTracker(dataSource, "HomePicset");

        recyclerFrame.setDataSource(dataSource);

        // The ad-free change rebinds all cells so each NativeAdCell checks again whether ads are
        // enabled and adds or drops its ad.
        ESApplicationHelper.defaultNotificationCenter.addObserver(this, "UserRewardsManager.NOTIFICATION_AD_FREE_CHANGED", new Observer() {
            @Override
            public void update(Observable o, Object arg) {
                recyclerFrame.notifyDataSetChanged();
            }
        });
    }

    /**
     * Empty hook, called after each refresh starts.
     */
    protected void onRefreshStarted() {

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rebinding on resume makes ad cells check again whether ads are enabled.
        recyclerFrame.notifyDataSetChanged();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Loads only when nothing is loading and the list is empty, so coming back to a filled
        // panel does not fetch again.
        if (!dataSource.isLoadingData() && recyclerFrame.getItemCount() == 0) {
            dataSource.loadData();
        }
    }

    public void refresh() {
        if (refreshing) {
            return;
        }

        this.layoutManager.scrollToPosition(0);
        final SwipeRefreshLayout swipeRefreshLayout = recyclerFrame.getSwipeRefreshLayout();
        // Showing the spinner is posted to the view's queue rather than called inline.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
            }
        });
        refreshing = true;
        dataSource.reloadData();
        onRefreshStarted();
    }

    /**
     * Empty hook, called on the UI thread after a refresh succeeds or fails.
     */
    protected void onLoadFinished() {

    }
}
