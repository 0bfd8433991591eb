/*
 * Shows a two-column grid of recommended search words with preview images, loaded page by page
 * from a JSON endpoint and mixed with native ads. The anonymous data source builds each page URL
 * from listKind, extraPath and a page counter. It turns each JSON entry into a PopularSearchItem,
 * shuffles the page, sets top offsets and splices ads in before the recycler frame shows it. A
 * pull-to-refresh sets the shared refreshing flag, which restarts paging at 0, gives the first row
 * the config top offset and clears the old list once new data arrives. destroy unregisters the
 * tracker that onLoad creates, so onLoad must have run first.
 */
package com.obvito.pics.recommend;

import android.content.Context;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.pic.sync.RecommendUpdater;
import app.pic.sync.ServerRequest;
import ads.ui.AdViewHelper;
import ads.ui.ImageLoader;
import ads.ui.WordFilter;

import com.bstoneinfo.pics.R;
import com.obvito.lib.ad.ESAdObject;
import com.obvito.lib.ad.ESNativeAdItem;
import com.obvito.lib.ad.ESNativeAdLoader;
import com.obvito.lib.app.ESConfig;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.data.ESDataSource;
import com.obvito.lib.data.ESUrlJsonDataSource;
import com.obvito.lib.ui.frame.ESFrame;
import com.obvito.lib.ui.frame.ESRecyclerFrame;
import com.obvito.lib.ui.frame.ESRecyclerViewHolder;
import com.obvito.lib.utils.ESUtils;
import com.obvito.lib.view.ESImageView;
import com.obvito.pics.data.ImageListLoadTracker;
import com.obvito.pics.imagelist.WebImageListActivity;

import eu.davidea.flexibleadapter.common.SmoothScrollGridLayoutManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecommendFrame extends ESFrame {
    /**
     * Gap of 8 dip in px; three gaps (left edge, middle, right edge) are taken from the width
     * before it is split into two columns.
     */
    private static final int SPACING = ESUtils.dip2px(8);
    private final String listKind;
    private final String entrySource;
    private final int itemWidth;
    private ImageListLoadTracker tracker;
    /**
     * Layout settings used by the items: topOffset pads the first row, width sets the column
     * width, and titleTextSize sizes ad titles in dip.
     */
    final RecommendConfig config;
    protected final ESRecyclerFrame listFrame;
    private final ESDataSource dataSource;
    protected final SmoothScrollGridLayoutManager layoutManager;
    /**
     * Set by a pull-to-refresh and cleared in the data source's success or failure callback; while
     * it is set, getUrl restarts at page 0 and parseItems gives the first row the top offset.
     */
    protected boolean refreshing;
    private final String eventPrefix;
    /**
     * Optional URL segment placed between listKind and the page number; getUrl reads it on every
     * request, so only requests built after setExtraPath include it.
     */
    private String extraPath;
    /**
     * Every ad handed to this frame, kept so destroy can release them and so onStart can tell
     * whether ads were already placed.
     */
    private final List<ESNativeAdItem> adItems = new ArrayList<>();
    /**
     * True when the frame spans the whole screen width; every card and ad then gets 8 dip more top
     * offset.
     */
    private final boolean fullWidth;

    public RecommendFrame(Context context, String listKind, String eventPrefix, String entrySource, RecommendConfig config) {
        super(new RelativeLayout(context));
        this.config = config;
        // Example: width 1080 px and SPACING 24 px (8 dip at density 3) give (1080 - 72) / 2 = 504
        // px per column.
        this.itemWidth = (config.width - SPACING * 3) / 2;
        this.fullWidth = config.width == getContext().getResources().getDisplayMetrics().widthPixels;
        this.listKind = listKind;
        this.eventPrefix = eventPrefix;
        this.entrySource = entrySource;
        layoutManager = new SmoothScrollGridLayoutManager(getContext(), 2);
        listFrame = new ESRecyclerFrame(context, layoutManager);
        listFrame.getRootView().setPadding(0, 0, ESUtils.dip2px(8), 0);
        // The data source is built here but is attached to the list and tracker only in onLoad.
        dataSource = createDataSource(listKind, config);
    }

    /**
     * Takes an ItemConfig: its toolbar height becomes the top offset and its spacing the title
     * text size in dip.
     */
    public RecommendFrame(Context context, String listKind, String eventPrefix, String entrySource, ItemConfig config) {
        this(context, listKind, eventPrefix, entrySource, config.toRecommendConfig());
    }

    /**
     * Places native ads into a list of position items through inserter. For eight or more items it
     * requests up to (position + 3) / 9 ads, stopping at the first null, and puts ad i at index
     * 9*i + 4 or 9*i + 5. For fewer items it places at most one ad at a random index from 0 to
     * position - 1.
     */
    private void addAds(int position, AdInserter inserter) {
        if (position >= 8) {
            // about one ad per block of nine items, placed at index 4 or 5 of each block
            int N = (position + 3) / 9;
            List<ESNativeAdItem> itemList = new ArrayList<>();
            for (int i = 0; i < N; i++) {
                ESNativeAdItem item = getAdLoader().getAd(getActivity());
                if (item == null) {
                    break;
                }
                itemList.add(item);
            }
            // Ads go in from the last one backwards, so each insert lands after the spots still to
            // fill and does not shift them; with three ads the order is about 22, 13, 4.
            for (int i = itemList.size() - 1; i >= 0; i--) {
                int pos = i * 9 + 4 + (int) (Math.random() * 2);
                addAd(itemList.get(i), inserter, pos);
            }
        } else {
            ESNativeAdItem item = getAdLoader().getAd(getActivity());
            if (item != null) {
                // Random index in [0, position); with position 0 the ad goes to index 0.
                position = (int) (Math.random() * position);
                addAd(item, inserter, position);
            }
        }
    }

    /**
     * Wraps the ad as a grid item, adds the full-width offset, inserts it and records it so
     * destroy can release it.
     */
    private void addAd(ESNativeAdItem item, AdInserter inserter, int position) {
        if (item == null) {
            return;
        }
        AdItem adItem = new AdItem(item);
        if (fullWidth) {
            adItem.topOffset += ESUtils.dip2px(8);
        }
        inserter.insert(position, adItem);
        adItems.add(item);
    }

    /**
     * Builds the paging JSON source that reads items from the "items" array. page counts
     * successful loads and is the last URL segment. maxPage keeps the deepest page reached, so the
     * analytics event fires only when a new depth is reached.
     */
    private ESDataSource createDataSource(final String listKind, final RecommendConfig config) {
        ESUrlJsonDataSource dataSource = new ESUrlJsonDataSource<BaseItem>("items") {
            private int page = 0;
            private int maxPage = 0;

            @Override
            protected boolean isDataFinished(JSONObject jsonObject) {
                // Paging ends when the response carries is_data_finished true; a missing key means
                // more pages follow.
                return jsonObject.optBoolean("is_data_finished", false);
            }

            @Override
            public void notifyFail(Exception e) {
                // A failed refresh clears the flag, then stops the spinner and shows a toast on
                // the UI thread; the old list is left as it was.
                if (refreshing) {
                    refreshing = false;
                    getActivity().runOnUiThread(() -> showRefreshFailed());
                }
                super.notifyFail(e);
            }

            @Override
            public void notifySuccess(List<BaseItem> results, boolean dataEnd) {
                // The old items are cleared only when a refresh succeeds; the clear and the
                // spinner stop are posted to the handler instead of run inline.
                if (refreshing) {
                    refreshing = false;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listFrame.clear();
                            listFrame.getSwipeRefreshLayout().setRefreshing(false);
                        }
                    });
                }
                super.notifySuccess(results, dataEnd);
                // page advances after each successful load, so the next getUrl asks for the
                // following page. Example: after loads of pages 0, 1 and 2, page and maxPage are
                // both 3.
                page++;
                if (maxPage < page) {
                    maxPage = page;
                    ESEventAnalyses.event("RecommendHome", "PopularSearchPages", listKind + "-" + maxPage);
                }
            }

            private void showRefreshFailed() {
                listFrame.getSwipeRefreshLayout().setRefreshing(false);
                Toast.makeText(getContext(), R.string.refresh_failed, Toast.LENGTH_SHORT).show();
            }

            @Override
            protected List<BaseItem> parseItems(JSONArray array) {
                List<BaseItem> items = super.parseItems(array);
                // Each page is shuffled after parsing, so the server's order within a page is not
                // kept; offsets below follow the shuffled positions.
                Collections.shuffle(items);
                for (int i = 0; i < items.size(); i++) {
                    BaseItem item = items.get(i);
                    int offset = 0;
                    // Only the first row (two columns) of an empty or refreshing list gets
                    // config.topOffset.
                    if (i < 2 && (refreshing || listFrame.getItemCount() == 0)) {
                        offset = config.topOffset;
                    }
                    if (fullWidth) {
                        offset += ESUtils.dip2px(8);
                    }
                    // Example: on an empty list at full width, items 0 and 1 get topOffset plus 8
                    // dip and the rest get 8 dip.
                    item.topOffset = offset;
                }
                if (hasAds()) {
                    // Ads are spliced into this page's list before it is returned, at positions
                    // counted within the page.
                    addAds(items.size(), (pos, item) -> items.add(pos, item));
                }
                return items;
            }

            @Override
            protected String getUrl() {
                // A refresh restarts at page 0; the URL takes the form of the recommend.query API
                // base, then /listKind/, then extraPath/ if set, then the page number.
                if (refreshing) {
                    page = 0;
                }
                StringBuilder builder = new StringBuilder(ServerRequest.getServerApi("recommend.query"));
                builder.append("/").append(listKind).append("/");
                if (!TextUtils.isEmpty(extraPath)) {
                    builder.append(extraPath).append("/");
                }
                builder.append(page);
                return builder.toString();
            }

            @Override
            protected BaseItem parseItem(JSONObject jsonObject) {
                PopularSearchItem item = new PopularSearchItem();
                item.caption = jsonObject.optString("caption");
                item.searchWord = jsonObject.optString("search_word");
                jsonObject.optInt("pop_sum");
                if (TextUtils.isEmpty(item.caption)) {
                    item.caption = item.searchWord;
                }
                if (WordFilter.isRestrictedText(item.searchWord)) {
                    return null;
                }
                JSONObject pic_infos = jsonObject.optJSONObject("pic_infos");
                if (pic_infos != null) {
                    item.thumbUrl = pic_infos.optString("url");
                    item.url = pic_infos.optString("origin_url");
                    item.width = pic_infos.optInt("width");
                    item.height = pic_infos.optInt("height");
                }
                if ((!TextUtils.isEmpty(item.thumbUrl) || !TextUtils.isEmpty(item.url)) && item.width != 0 && item.height != 0) {
                    return item;
                }
                return null;
            }
        };
        // Cache lifetime comes from the DiskCache/CacheMinutes/Recommend config value; the
        // connection timeout is 30 seconds.
        dataSource.setCacheMinutes(ESConfig.getInteger(0, "DiskCache", "CacheMinutes", "Recommend"));
        dataSource.setConnectionTimeout(30000);
        return dataSource;
    }

    /**
     * Ads are both served and switched on or off by the native_keywords placement.
     */
    private ESNativeAdLoader getAdLoader() {
        return ESNativeAdLoader.get("native_keywords");
    }

    private boolean hasAds() {
        return ESAdObject.isAdEnable("native_keywords");
    }

    @Override
    public void destroy() {
        // Releases the data source, the tracker's listener and every ad placed by addAds before
        // the base teardown.
        dataSource.destroy();
        tracker.unregisterListener();
        for (ESNativeAdItem item : adItems) {
            item.destroy();
        }
        super.destroy();
    }

    private void insertItem(int position, AdItem item) {
        listFrame.addItem(position, item);
    }

    /**
     * Attaches the list and data source, creates the load tracker, and sets up pull-to-refresh
     * with its spinner placed relative to config.topOffset.
     */
    @Override
    protected void onLoad() {
        super.onLoad();
        addChild(listFrame);
        tracker = new ImageListLoadTracker(dataSource, "PopularSearch");
        listFrame.setDataSource(dataSource);

        SwipeRefreshLayout swipeRefreshLayout = listFrame.getSwipeRefreshLayout();
        swipeRefreshLayout.setEnabled(true);
        swipeRefreshLayout.setSize(SwipeRefreshLayout.LARGE);
        swipeRefreshLayout.setColorSchemeResources(com.obvito.lib.R.color.design_main_color);
        int circleHeight = ESUtils.dip2px(48);
        // The spinner starts one circle height (48 dip) above topOffset and stops 32 dip below it.
        // Example: topOffset 168 px at density 3 gives a start of 24 px and an end of 264 px.
        swipeRefreshLayout.setProgressViewOffset(false, config.topOffset - circleHeight, config.topOffset + ESUtils.dip2px(32));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // refreshing is set before reloadData, so getUrl restarts at page 0 and the
                // success callback clears the old list.
                refreshing = true;
                dataSource.reloadData();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // When items are already shown, ads are added once if none were placed yet, inserted
        // straight into the list. With an empty list a load starts unless one is already running.
        if (listFrame.getItemCount() > 0) {
            if (adItems.isEmpty() && hasAds()) {
                addAds(listFrame.getItemCount(), (pos, item) -> insertItem(pos, item));
            }
        } else if (!dataSource.isLoadingData()) {
            dataSource.loadData();
        }
    }

    public void addOnScrollListener(RecyclerView.OnScrollListener listener) {
        listFrame.addOnScrollListener(listener);
    }

    public void setExtraPath(String path) {
        extraPath = path;
    }

    /**
     * Lets addAds place ads either into a page list that is still being parsed or directly into
     * the list on screen.
     */
    private interface AdInserter {
        void insert(int pos, AdItem item);
    }

    /**
     * Common base of the grid items: topOffset is the card's extra top margin and title is what
     * getTitle returns.
     */
    private abstract class BaseItem implements ESRecyclerFrame.IRecyclerViewItem {
        int topOffset;
        String title;

        public String getTitle() {
            return title;
        }
    }

    /**
     * Grid cell that shows one native ad at column width with a 16:9 media area; its close button
     * removes the cell.
     */
    private class AdItem extends BaseItem {
        ESNativeAdItem adItem;

        public AdItem(ESNativeAdItem adItem) {
            this.adItem = adItem;
        }

        private void removeAd(int pos, View v) {
            // Removes the item at the position this cell was bound at, then refreshes the whole
            // list.
            listFrame.removeItem(pos);
            listFrame.notifyDataSetChanged();
        }

        @Override
        public void bindViewHolder(ESRecyclerViewHolder holder, int position) {
            ViewGroup viewGroup = (ViewGroup) holder.getView(R.id.ad_container);
            AdViewHelper.bindNativeAdItem(viewGroup, adItem, R.layout.category_small_ad, itemWidth, itemWidth * 9 / 16, "categorysmall");

            TextView tvTitle = viewGroup.findViewById(R.id.ad_title);
            tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, config.titleTextSize);
            View card = viewGroup.findViewById(R.id.cardView);
            ViewGroup.MarginLayoutParams cardParams = (ViewGroup.MarginLayoutParams) card.getLayoutParams();
            // The card sits 8 dip below its top offset, the same rule the search cards use.
            cardParams.topMargin = topOffset + ESUtils.dip2px(8);
            card.setLayoutParams(cardParams);
            holder.setClickListener(R.id.ad_close, v -> removeAd(position, v));
        }

        @Override
        public int getLayoutResource() {
            return R.layout.category_small_ad_container;
        }
    }

    /**
     * Search word card holding a caption, a preview from thumbUrl or url, and the source image
     * size used to choose the scale type.
     */
    private class PopularSearchItem extends BaseItem {
        String caption;
        String searchWord;
        String thumbUrl;
        String url;
        int width;
        int height;

        @Override
        public void bindViewHolder(ESRecyclerViewHolder holder, int position) {
            holder.setText(R.id.tv_caption, caption);
            ViewGroup cardView = (ViewGroup) holder.getView(R.id.cardView);
            ViewGroup.MarginLayoutParams cardParams = (ViewGroup.MarginLayoutParams) cardView.getLayoutParams();
            cardParams.topMargin = topOffset + ESUtils.dip2px(8);
            cardView.setLayoutParams(cardParams);
            ((TextView) holder.getView(R.id.tv_caption)).setText(caption);
            ESImageView imageView = (ESImageView) holder.getView(com.obvito.lib.R.id.imageView);
            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            layoutParams.width = itemWidth;
            // The image area is the column width by 9/16; for example, 504 px wide gives 283 px
            // high.
            layoutParams.height = layoutParams.width * 9 / 16;
            imageView.setLayoutParams(layoutParams);
            // Portrait or square images are drawn with an identity matrix, unscaled from the
            // top-left corner; wider images are center-cropped to fill.
            if (width <= height) {
                imageView.setScaleType(ImageView.ScaleType.MATRIX);
                imageView.setImageMatrix(new Matrix());
            } else {
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }

            new ImageLoader(imageView, thumbUrl, url).load();
            holder.setClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the image list for this word, passing the title only for list kinds
                    // that start with "search", then sends the search update.
                    WebImageListActivity.launchWithCategory(getActivity(), caption, searchWord, listKind, 2, entrySource, listKind.startsWith("search") ? getTitle() : null);
                    RecommendUpdater.instance.sendSearchUpdate(eventPrefix, caption, searchWord, null);
                }
            });
        }

        @Override
        public int getLayoutResource() {
            return R.layout.category_sub_item;
        }

        @Override
        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("url:").append(url).append(",");
            sb.append("thumburl:").append(thumbUrl);
            return sb.toString();
        }
    }

    public static class RecommendConfig {
        public int topOffset;
        public int width;
        public int titleTextSize;
    }

    /**
     * width and toolbarHeight are in px; spacing is the title text size in dip.
     */
    public static class ItemConfig {
        public int width;
        public int spacing;
        public int toolbarHeight;

        RecommendConfig toRecommendConfig() {
            RecommendConfig config = new RecommendConfig();
            config.topOffset = toolbarHeight;
            config.width = width;
            config.titleTextSize = spacing;
            return config;
        }
    }
}
