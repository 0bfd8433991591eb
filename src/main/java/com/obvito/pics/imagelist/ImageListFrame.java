/*
 * Shows pictures from a paged picture source as a scrolling list of rows holding one or two
 * images, with native ad rows mixed in and pull-to-refresh. A wrapping data source receives each
 * page, pairs pictures of similar aspect ratio into rows, inserts ads every few rows and hands the
 * rows to the recycler frame. The flat items list is kept in the same order as the rows, so an
 * index into it can be turned into a row position. Rows bind their views on demand, covering
 * sizing, multi-select with an optional limit, a favorite delete button, a report menu for ranked
 * pictures and ad close buttons. setDataSource must run before refresh or any load, since both go
 * through the wrapper it creates.
 */
package com.obvito.pics.imagelist;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import ads.ui.AdViewHelper;
import app.pic.sync.ReportRequest;

import com.obvito.lib.R;
import com.obvito.lib.ad.ESAdObject;
import com.obvito.lib.ad.ESNativeAdItem;
import com.obvito.lib.ad.ESNativeAdLoader;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.app.ESConfig;
import com.obvito.lib.app.ESNotification;
import com.obvito.lib.data.ESDataSource;
import com.obvito.lib.ui.frame.ESFrame;
import com.obvito.lib.ui.frame.ESRecyclerFrame;
import com.obvito.lib.ui.frame.ESRecyclerViewHolder;
import com.obvito.lib.utils.ESUtils;
import com.obvito.pics.data.NativeAdPicture;
import com.obvito.pics.data.PictureItem;
import com.obvito.pics.imageslide.ImageSlideActivity;
import com.obvito.pics.recommend.ReportHelper;

import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class ImageListFrame extends ESFrame implements ESDataSource.ESDataSourceListener<PictureItem>
{
    /**
     * Gap in pixels between the two images of a row and around each row; bindViewHolder subtracts
     * it from the row width before sizing images.
     */
    private static final int ITEM_SPACING = ESUtils.dip2px(8);

    protected final String sourceTag;
    /**
     * Every picture currently shown, reordered by groupRows so that it follows row order; ad
     * placeholders are never added here.
     */
    protected final List<PictureItem> items = new ArrayList<>();
    /**
     * Pictures chosen in multi-select mode, in the order they were tapped; membership is tested
     * with contains, so it relies on PictureItem equality.
     */
    protected final List<PictureItem> selectedItems = new ArrayList<>();
    protected final LinearLayoutManager layoutManager = new SmoothScrollLinearLayoutManager(getContext());
    protected final ESRecyclerFrame recyclerFrame;
    /**
     * True from the start of a pull or programmatic refresh until the wrapper's success or failure
     * callback, which then clears old content or shows the failure toast.
     */
    protected boolean refreshing;

    private final int reportPlacement;
    private final boolean addExtendedSearch;
    private ImageListDataSource dataSource;

    /**
     * Zero or negative means no limit; toggleSelect only enforces it when positive.
     */
    private int selectLimit = -1;
    private boolean syncSelection = false;
    /**
     * When false, a tap may only select an item whose isProcessed is true, though any selected
     * item can still be deselected.
     */
    private boolean selectAllowed = true;

    private boolean multiSelectMode = false;
    private boolean favoriteMode = false;
    /**
     * Every ad ever loaded by loadAds, kept so destroy can release them all, and checked in
     * onStart so ads are only inserted once.
     */
    private final List<ESNativeAdItem> adList = new ArrayList<>();
    /**
     * Pixel height of whatever overlays the top of the list; it shifts the refresh spinner and the
     * first row's top padding.
     */
    private int swipeOffset = 0;

    public ImageListFrame(Context context, boolean addExtendedSearch, int reportPlacement, String sourceTag) {
        super(new RelativeLayout(context));
        recyclerFrame = new ESRecyclerFrame(context, layoutManager);

        this.addExtendedSearch = addExtendedSearch;
        this.reportPlacement = reportPlacement;
        this.sourceTag = sourceTag;
    }

    public boolean isItemsEmpty() {
        return items.isEmpty();
    }

    public boolean isMultiSelect() {
        return multiSelectMode;
    }

    private boolean isSelected(PictureItem item) {
        return selectedItems.contains(item);
    }

    /**
     * Passes the whole list plus the tapped index; because items is in row order, the slide
     * screen's positions match the list order.
     */
    protected void openSlide(PictureItem data) {
        ImageSlideActivity.start(getActivity(),
                dataSource.source, items, items.indexOf(data),
                addExtendedSearch, reportPlacement, sourceTag, this::onPickerResult);
    }

    /**
     * The returned "position" extra is an index into items; it is converted to a row position
     * before scrolling, and a negative result from either step leaves the list where it is.
     */
    private void onPickerResult(int resultCode, int requestCode, Intent data) {
        if (data != null) {
            int pickPosition = data.getIntExtra("position", -1);
            if (pickPosition >= 0) {
                pickPosition = getRecyclerPosition(pickPosition);
                if (pickPosition >= 0) {
                    recyclerFrame.getRecyclerView().scrollToPosition(pickPosition);
                    onPositionReached();
                }
            }
        }
    }

    protected void onPositionReached() {
    }

    /**
     * Only the first picture matching each path is removed. The remaining items are regrouped into
     * fresh rows, so pairs may change after a removal.
     */
    public void removeByIds(Collection<String> urlPathList) {
        boolean notify = false;
        for (String itemId : urlPathList) {
            Iterator<PictureItem> iterator = items.iterator();
            while (iterator.hasNext()) {
                PictureItem item = iterator.next();
                if (TextUtils.equals(itemId, item.getUrlPath())) {
                    iterator.remove();
                    notify = true;
                    break;
                }
            }
        }
        if (notify) {
            recyclerFrame.updateDataSet(groupRows(items));
        }
    }

    /**
     * Entering multi-select always starts with an empty selection; leaving it keeps the selection.
     * Every row is rebound so select icons and click handlers match the new mode.
     */
    public void setMultiSelect(boolean multiSelectMode) {
        this.multiSelectMode = multiSelectMode;
        if (multiSelectMode) {
            selectedItems.clear();
        }
        recyclerFrame.notifyDataSetChanged();
        onMultiSelectChanged(multiSelectMode);
    }

    protected void onMultiSelectChanged(boolean multiSelectMode) {
    }

    public void setSwipeOffset(int offset) {
        swipeOffset = offset;
        updateSwipeOffset();
    }
    /**
     * The spinner starts 48dp above the offset and settles 32dp below it, so it appears from under
     * the overlay instead of from the top of the screen.
     */
    private void updateSwipeOffset() {
        recyclerFrame.getSwipeRefreshLayout().setProgressViewOffset(false, swipeOffset - ESUtils.dip2px(48), swipeOffset + ESUtils.dip2px(32));
    }

    protected final int getSwipeOffset() {
        return swipeOffset;
    }

    public void refresh() {
        // The flag also blocks a second reload while a pull-to-refresh started through onLoad is
        // still running.
        if (refreshing) { // 正在刷新，不允许再次刷新
            return;
        }
        layoutManager.scrollToPosition(0);
        SwipeRefreshLayout swipeRefresh = recyclerFrame.getSwipeRefreshLayout();
        // Posted to the view's queue so the spinner is shown after the layout has run rather than
        // on a view that is not yet laid out.
        swipeRefresh.post(() -> swipeRefresh.setRefreshing(true));
        // Set before reloadData so that a success callback, even one delivered synchronously, sees
        // the flag and clears the old items before appending the new page.
        refreshing = true;

        dataSource.reloadData();
        onRefreshStart();
    }

    protected void onRefreshStart() {
    }

    /**
     * Removals match by URL path and drop the first match only. New items are copied and each one
     * goes to index 0, so newItems [A, B] ends up as B, A, followed by the old list. An item whose
     * path is already present, including one added earlier in the same call, is skipped.
     */
    public void updateItems(List<PictureItem> newItems, List<PictureItem> removeItems) {
        boolean changed = false;
        if (removeItems != null) {
            for (PictureItem item : removeItems) {
                String itemId = item.getUrlPath();
                Iterator<PictureItem> iterator = items.iterator();
                while (iterator.hasNext()) {
                    PictureItem listItem = iterator.next();
                    if (TextUtils.equals(itemId, listItem.getUrlPath())) {
                        iterator.remove();
                        changed = true;
                        break;
                    }
                }
            }
        }
        int newCount = 0;
        if (newItems != null) {
            for (PictureItem item : newItems) {
                String itemId = item.getUrlPath();
                boolean exist = false;
                Iterator<PictureItem> iterator = items.iterator();
                while (iterator.hasNext()) {
                    PictureItem listItem = iterator.next();
                    if (TextUtils.equals(itemId, listItem.getUrlPath())) {
                        exist = true;
                        break;
                    }
                }
                if (!exist) { // 不存在，追加到开始位置
                    newCount++;
                    items.add(0, new PictureItem(item));
                }
            }
        }
        // groupRows rebuilds every row from items, so only picture rows are handed to the frame
        // here.
        if (changed || newCount > 0) {
            recyclerFrame.updateDataSet(groupRows(items));
        }
    }

    /**
     * Consumes items in order and reorders the passed list in place to match the rows. A picture
     * wider than 1.1 gets its own row; otherwise it is paired with the remaining picture whose
     * ratio differs least. For example, with ratio 0.75 and candidates 0.5, 1.0 and 0.7, the
     * quotients are 1.5, 1.33 and 1.07, so 0.7 is chosen even if it is not next in line. The last
     * picture always stands alone.
     */
    private List<ImageRow> groupRows(List<PictureItem> items) {
        List<ImageRow> rows = new ArrayList<>();
        List<PictureItem> copyItems = new ArrayList<>(items);
        items.clear(); // 按分行后的顺序重新排列 items

        while (copyItems.size() > 0) {
            PictureItem item = copyItems.remove(0);
            ImageRow row = new ImageRow();
            row.items.add(item);
            items.add(item);
            rows.add(row);
            if (copyItems.isEmpty()) {
                break;
            }
            float aspectRatio = getAspectRatio(item);
            if (aspectRatio > 1.1) {
                continue; // 宽图单独一行
            }
            PictureItem merge = null;
            float ratioDelta = 0;
            for (PictureItem ready : copyItems) {
                float readyRatio = getAspectRatio(ready);
                float delta;
                // Dividing the larger ratio by the smaller keeps the quotient at or above 1, so a
                // narrower and a wider candidate are compared on the same scale.
                if (readyRatio >= aspectRatio) {
                    delta = readyRatio / aspectRatio;
                } else {
                    delta = aspectRatio / readyRatio;
                }
                if (merge == null || delta < ratioDelta) { // 误差更小
                    merge = ready;
                    ratioDelta = delta;
                }
            }
            // The chosen partner is taken out of copyItems, so it cannot open a row of its own
            // later.
            copyItems.remove(merge);
            row.items.add(merge);
            items.add(merge);
        }
        return rows;
    }

    public void addOnScrollListener(RecyclerView.OnScrollListener listener) {
        recyclerFrame.addOnScrollListener(listener);
    }

    /**
     * Deselecting always succeeds. Selecting fails only when a positive limit is already reached,
     * for example limit 9 with 9 selected; false tells the caller to show the limit toast instead
     * of updating the icon.
     */
    private boolean toggleSelect(PictureItem item) {
        int currentSize = selectedItems.size();
        boolean showAnim = true;
        if (isSelected(item)) {
            selectedItems.remove(item);
        } else {
            if (selectLimit > 0 && currentSize >= selectLimit) {
                showAnim = false;
            } else {
                selectedItems.add(item);
            }
        }
        if (showAnim) {
            onItemSelected(item);
        }
        return showAnim;
    }

    protected void onItemSelected(PictureItem item) {
    }

    /**
     * Ads are shown as a one-item row whose only picture is a NativeAdPicture, which the binding
     * code and getRecyclerPosition recognise by type.
     */
    private ImageRow wrapAd(ESNativeAdItem adItem) {
        NativeAdPicture adPicture = new NativeAdPicture(adItem);
        ImageRow row = new ImageRow();
        row.items.add(adPicture);
        return row;
    }

    /**
     * Stops at the first slot the loader cannot fill, so fewer than need ads may be returned; each
     * returned ad is also tracked in adList for destroy.
     */
    private List<ESNativeAdItem> loadAds(int need) {
        List<ESNativeAdItem> loadAds = new ArrayList<>();
        for (int i = 0; i < need; i++) {
            ESNativeAdItem adItem = ESNativeAdLoader.get("native_imagelist").getAd(getActivity());
            if (adItem == null) {
                break;
            } else {
                loadAds.add(adItem);
            }
        }
        adList.addAll(loadAds);
        return loadAds;
    }

    @Override
    protected void destroy() {
        // Destroying the wrapper also destroys the picture source it wraps; every ad in adList is
        // released afterwards.
        if (dataSource != null) {
            dataSource.destroy();
        }
        for (ESNativeAdItem adItem : adList) {
            adItem.destroy();
        }
        super.destroy();
    }

    @Override
    protected void onLoad() {
        super.onLoad();

        addChild(recyclerFrame);

        // Pictures removed elsewhere in the app arrive through this notification and are taken out
        // by URL path, as in a report removal.
        ESApplicationHelper.defaultNotificationCenter.addObserver(this, "IMAGE_LIST_REMOVED", new ESNotification.ESObserver<List<PictureItem>>() {
            @Override
            public void received(List<PictureItem> data) {
                ImageListFrame.this.updateItems(null, data);
            }
        });

        SwipeRefreshLayout swipeRefresh = recyclerFrame.getSwipeRefreshLayout();
        swipeRefresh.setSize(SwipeRefreshLayout.LARGE);
        swipeRefresh.setColorSchemeResources(R.color.design_main_color);
        // A pull sets the flag before reloading, mirroring refresh, so the success callback
        // replaces rather than appends.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshing = true;
                onRefreshStart();
                dataSource.reloadData();
            }
        });
        updateSwipeOffset();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Ads are inserted here only when the list already has pictures and none were loaded yet,
        // for example when the first page arrived while ads were unavailable.
        if (adList.isEmpty() && items.size() > 0 && ESAdObject.isAdEnable("native_imagelist")) {
            int separate = getAdSeparate();
            // The separation must be greater than zero for this division; one ad is requested per
            // full group of separate rows.
            int need = recyclerFrame.getItemCount() / separate;
            List<ESNativeAdItem> adItems = loadAds(need);
            // Inserting from the last index backwards keeps the earlier indices valid. With
            // separate 8 and two ads, the ad for index 10 goes in first and then the one for index
            // 2, which leaves ads at positions 2 and 11 with eight content rows between them.
            for (int i = adItems.size() - 1; i >= 0; i--) {
                int index = i * separate + 2;
                recyclerFrame.addItem(index, wrapAd(adItems.get(i)));
            }
        }
        recyclerFrame.notifyDataSetChanged();
    }

    /**
     * Any previous wrapper is destroyed together with its source. The frame listens to the raw
     * source directly through its empty hook methods, while the wrapper's own listener does the
     * grouping.
     */
    protected void setDataSource(ESDataSource<PictureItem> source) {
        if (dataSource != null) {
            dataSource.destroy();
        }
        dataSource = new ImageListDataSource(source);
        source.addListener(this);
        recyclerFrame.setDataSource(dataSource);
    }

    /**
     * Walks rows in order, counting only real pictures, and returns the first row whose running
     * count passes absPosition. For rows [A,B], [ad], [C], position 2 gives counts 2, 2, 3 and
     * returns row 2. Returns -1 for negative input or a position past the end.
     */
    public int getRecyclerPosition(int absPosition) {
        if (absPosition < 0) {
            return -1;
        }
        int absIndex = 0;
        int itemCount = recyclerFrame.getItemCount();
        for (int i = 0; i < itemCount; i++) {
            ESRecyclerFrame.IRecyclerViewItem viewItem = recyclerFrame.getItem(i);
            if (viewItem instanceof ImageRow) {
                ImageRow row = (ImageRow) viewItem;
                for (PictureItem item : row.items) {
                    if (!(item instanceof NativeAdPicture)) {
                        absIndex++;
                    }
                }
                if (absPosition < absIndex) {
                    return i;
                }
            }
        }
        return -1;
    }

    private int getAdSeparate() {
        return ESConfig.getInteger(8, "ads.list_ad_separate");
    }

    /**
     * Ratios are clamped to 0.5–4.0 so extreme shapes don't dominate pairing; a 300x1000 picture
     * gives 0.3 and is treated as 0.5, and a zero height counts as square.
     */
    private float getAspectRatio(PictureItem item) {
        if (item.height == 0) {
            return 1f;
        }
        float ratio = ((float) item.width) / item.height;
        if (ratio < 0.5f) { // 限制在 0.5 ~ 4.0 之间
            ratio = 0.5f;
        } else if (ratio > 4f) {
            ratio = 4f;
        }
        return ratio;
    }

    /**
     * Adapts the picture source to rows for the recycler frame: loads are forwarded unchanged, and
     * each delivered page is grouped and mixed with ads before being passed on.
     */
    private class ImageListDataSource extends ESDataSource<ImageRow> {

        final ESDataSource<PictureItem> source;

        private ImageListDataSource(ESDataSource<PictureItem> source) {
            super(source);
            this.source = source;
            source.addListener(sourceListener);
        }

        @Override
        public void destroy() {
            source.destroy();
            super.destroy();
        }

        @Override
        public void loadData() {
            source.loadData();
        }

        @Override
        public void reloadData() {
            source.reloadData();
        }

        private ESDataSourceListener<PictureItem> sourceListener = new ESDataSourceListener<PictureItem>() {
            @Override
            public void onBeginLoading() {
                notifyBeginLoading();
            }

            @Override
            public void onLoadSuccess(List<PictureItem> data, boolean dataEnd) {
                // Only the new page is grouped, so pictures from different pages are never paired;
                // groupRows also reorders data, so items.addAll below keeps items in row order.
                List<ImageRow> rows = groupRows(data);
                if (data.size() > 0 && ESAdObject.isAdEnable("native_imagelist")) {
                    int separate = getAdSeparate();
                    // Ads are placed with the same descending insertion as onStart, so later
                    // indices are not shifted by earlier ads.
                    List<ESNativeAdItem> adItems = loadAds(rows.size() / separate);
                    for (int i = adItems.size() - 1; i >= 0; i--) {
                        int index = i * separate + 2;
                        rows.add(index, wrapAd(adItems.get(i)));
                    }
                }
                // On a refresh the old pictures and rows are cleared before the new page is
                // appended, so the list shows only fresh content.
                if (refreshing) {
                    refreshing = false;
                    recyclerFrame.getSwipeRefreshLayout().setRefreshing(false);
                    items.clear();
                    recyclerFrame.clear();
                }
                items.addAll(data);
                notifySuccess(rows, dataEnd);
            }

            @Override
            public void onLoadFailed(Exception e) {
                // The failure toast appears only for refreshes; failures of other loads are just
                // forwarded.
                if (refreshing) {
                    refreshing = false;
                    recyclerFrame.getSwipeRefreshLayout().setRefreshing(false);
                    Toast.makeText(ImageListFrame.this.getContext(), com.bstoneinfo.pics.R.string.refresh_failed, Toast.LENGTH_SHORT).show();
                }
                notifyFail(e);
            }
        };
    }

    /**
     * Empty hooks for the listener that setDataSource registers on the raw source; subclasses can
     * override them to react to loads.
     */
    @Override
    public void onBeginLoading() {
    }

    @Override
    public void onLoadSuccess(List<PictureItem> data, boolean dataEnd) {
    }

    @Override
    public void onLoadFailed(Exception e) {
    }

    /**
     * One recycler row of one or two pictures or a single ad. The id arrays hold one entry per
     * slot, so a row has room for at most two items, which is what groupRows and wrapAd produce.
     */
    public class ImageRow implements ESRecyclerFrame.IRecyclerViewItem {
        private final int[] imageViewIds = {com.bstoneinfo.pics.R.id.imageView1, com.bstoneinfo.pics.R.id.imageView2};
        private final int[] maskIds = {com.bstoneinfo.pics.R.id.imageMask1, com.bstoneinfo.pics.R.id.imageMask2};
        private final int[] adContainerIds = {com.bstoneinfo.pics.R.id.adContainer1, com.bstoneinfo.pics.R.id.adContainer2};
        private final int[] selectIconIds = {com.bstoneinfo.pics.R.id.iv_select1, com.bstoneinfo.pics.R.id.iv_select2};
        private final int[] statusBarIds = {com.bstoneinfo.pics.R.id.statusBar1, com.bstoneinfo.pics.R.id.statusBar2};
        private final int[] popSumIds = {com.bstoneinfo.pics.R.id.tv_popsum1, com.bstoneinfo.pics.R.id.tv_popsum2};
        private final int[] moreIconIds = {com.bstoneinfo.pics.R.id.iv_more1, com.bstoneinfo.pics.R.id.iv_more2};

        public final List<PictureItem> items = new ArrayList<>();

        @Override
        public int getLayoutResource() {
            return com.bstoneinfo.pics.R.layout.imagelist_row;
        }

        @Override
        public void bindViewHolder(ESRecyclerViewHolder holder, int position) {
            // Sizes come from the root view width minus one gap per side and between items. With a
            // 1080px root and 24px gaps, a pair gets 1008 / 2 = 504px each, and a single image
            // gets 1032px.
            int totalWidth = getRootView().getWidth() - ITEM_SPACING * (items.size() + 1);
            int rawSize = totalWidth / items.size();
            int viewWidth = rawSize;
            int viewHeight = rawSize;
            // For a 1000x2000 single image at width 1032 the scaled height 2064 is capped at 1548;
            // with unknown size the height is 516.
            if (items.size() == 1) { // 一张图片为一行
                if (items.get(0).width > 0 && items.get(0).height > 0) {
                    viewHeight = viewWidth * items.get(0).height / items.get(0).width;
                    if (viewHeight > rawSize * 3 / 2) { // 高度最多为宽度的 1.5 倍
                        viewHeight = rawSize * 3 / 2;
                    }
                } else { // 尺寸未知时高度取宽度的一半
                    viewHeight = rawSize / 2;
                }
            } else { // 两张图片为一行
                // A picture with no known width is treated as square. For 400x600 and 800x600 at
                // 504px, the heights are 756 and 378; since 756 exceeds 504 the row uses 378 and
                // the taller image is cropped.
                int height1 = viewWidth, height2 = viewWidth;
                if (items.get(0).width > 0) {
                    height1 = viewWidth * items.get(0).height / items.get(0).width;
                }
                if (items.get(1).width > 0) {
                    height2 = viewWidth * items.get(1).height / items.get(1).width;
                }
                if (items.get(0) instanceof NativeAdPicture) {
                    viewHeight = height1;
                } else if (items.get(0) instanceof NativeAdPicture) {
                    viewHeight = height2;
                } else if (Math.max(height1, height2) > rawSize) { // 以较小的值作为基准高度，较大的部分被截断
                    viewHeight = Math.min(height1, height2);
                } else { // 以较大的值作为基准高度，较小的部分会有空隙
                    viewHeight = Math.max(height1, height2);
                }
                // Whatever branch was chosen, a paired row is never taller than twice its column
                // width.
                if (viewHeight > rawSize * 2) {
                    viewHeight = rawSize * 2;
                }
            }
            // Only the first row gets extra top padding, so the list starts below the overlay yet
            // scrolls under it.
            holder.itemView.setPadding(ITEM_SPACING, position == 0 ? getSwipeOffset() + ITEM_SPACING : 0, ITEM_SPACING, ITEM_SPACING);
            // Holders are recycled, so both slots are hidden first; otherwise a one-item row could
            // still show the second slot of an earlier binding.
            for (int i = 0; i < 2; ++i) {
                holder.getView(imageViewIds[i]).setVisibility(View.GONE);
                holder.getView(maskIds[i]).setVisibility(View.GONE);
                holder.getView(adContainerIds[i]).setVisibility(View.GONE);
                holder.getView(statusBarIds[i]).setVisibility(View.GONE);
                holder.getView(selectIconIds[i]).setVisibility(View.GONE);
            }
            View adClose = holder.getView(com.bstoneinfo.pics.R.id.ad_close1);
            adClose.setVisibility(View.GONE);
            for (int i = 0; i < items.size(); ++i) {
                final PictureItem item = items.get(i);
                ImageItemView imageView = (ImageItemView) holder.getView(imageViewIds[i]);
                View imageMask = holder.getView(maskIds[i]);
                FrameLayout adContainer = (FrameLayout) holder.getView(adContainerIds[i]);
                AppCompatImageView selectIcon = (AppCompatImageView) holder.getView(selectIconIds[i]);
                View statusBar = holder.getView(statusBarIds[i]);

                // For an ad, the image view is made invisible rather than gone, so it still takes
                // its space while the ad container is shown.
                boolean isAdItem = item instanceof NativeAdPicture;
                if (isAdItem) {
                    adContainer.setVisibility(View.VISIBLE);
                    imageView.setVisibility(View.INVISIBLE);
                } else {
                    adContainer.setVisibility(View.INVISIBLE);
                    imageView.setVisibility(View.VISIBLE);
                }
                TextView popSumText = (TextView) holder.getView(popSumIds[i]);
                if (item.popSum > 0) { // 有热度值，展示榜单样式
                    popSumText.setVisibility(View.VISIBLE);
                    statusBar.setVisibility(View.VISIBLE);
                    popSumText.setText(String.valueOf(item.popSum));
                    // Pictures with a popularity value get an overflow menu; choosing an entry
                    // reports the picture, and a successful report removes it from the list by
                    // path.
                    holder.setClickListener(holder.getView(moreIconIds[i]), new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PopupMenu popupMenu = new PopupMenu(getContext(), popSumText);
                            popupMenu.getMenuInflater().inflate(com.bstoneinfo.pics.R.menu.popular_image_item, popupMenu.getMenu());
                            popupMenu.setOnMenuItemClickListener(item1 -> {
                                ReportHelper.report(ImageListFrame.this.getActivity(), reportPlacement, item, new ReportRequest.ReportCallback() {
                                    @Override
                                    public void succ() {
                                        List<PictureItem> items = new ArrayList<>();
                                        items.add(item);
                                        updateItems(null, items);
                                    }

                                    @Override
                                    public void onFailed() {
                                    }
                                });

                                return true;
                            });
                            popupMenu.show();
                        }
                    });
                } else {
                    popSumText.setVisibility(View.INVISIBLE);
                }

                // The image, its ad container and its mask all take this same size and left
                // margin, so they line up within the slot.
                ViewGroup.MarginLayoutParams imageParam = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
                imageParam.width = viewWidth;
                imageParam.height = viewHeight;
                imageParam.leftMargin = i == 0 ? 0 : ITEM_SPACING;
                adContainer.setLayoutParams(imageParam);
                imageView.setLayoutParams(imageParam);
                imageMask.setLayoutParams(imageParam);
                if (isAdItem) {
                    adClose.setVisibility(View.VISIBLE);
                    View adView = AdViewHelper.bindNativeAdItem(adContainer, ((NativeAdPicture) item).adItem,
                            com.bstoneinfo.pics.R.layout.imagelist_ad, imageParam.width, imageParam.height, "list");
                    if (ESConfig.getBoolean(false, "ads.list_ad_show_title")) {
                        adView.findViewById(com.bstoneinfo.pics.R.id.ad_title).setVisibility(View.VISIBLE);
                    }
                    if (ESConfig.getBoolean(false, "ads.list_ad_show_logo")) {
                        adView.findViewById(com.bstoneinfo.pics.R.id.ad_logo).setVisibility(View.VISIBLE);
                    }
                    // Closing an ad removes the row at the position captured when it was bound.
                    ESUtils.setOnClickListener(adClose, (View view1) -> {
                        removeItemAt(position, view1);
                    });
                } else {
                    imageView.setImageItem(item);
                }
                // Outside multi-select, a tap opens the slide screen at this picture; in
                // multi-select the tap handler below toggles selection instead.
                if (!multiSelectMode) {
                    holder.setClickListener(imageView, v -> openItem(item,v));
                }
                // Ads never show a select icon, and a selected picture shows the mask over its
                // image.
                if (multiSelectMode && !isAdItem) {
                    selectIcon.setVisibility(View.VISIBLE);
                    if (isSelected(item)) {
                        selectIcon.setImageResource(com.bstoneinfo.pics.R.drawable.ic_multi_selected);
                        imageMask.setVisibility(View.VISIBLE);
                    } else {
                        selectIcon.setImageResource(com.bstoneinfo.pics.R.drawable.ic_multi_select);
                    }

                    setOnClickListener(imageView, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // With selection disallowed, a tap on an unselected and unprocessed
                            // picture does nothing.
                            if (!selectAllowed) {
                                if (!isSelected(item) && !item.isProcessed()) {
                                    return;
                                }
                            }
                            if (toggleSelect(item)) {
                                if (isSelected(item)) {
                                    selectIcon.setImageResource(com.bstoneinfo.pics.R.drawable.ic_multi_selected);
                                    imageMask.setVisibility(View.VISIBLE);
                                    if (syncSelection) {
                                        imageView.setAnimatedImageItem(item);
                                    }
                                } else {
                                    selectIcon.setImageResource(com.bstoneinfo.pics.R.drawable.ic_multi_select);
                                    imageMask.setVisibility(View.GONE);
                                    if (syncSelection) {
                                        imageView.hideLoading();
                                    }
                                }
                            } else {
                                // The limit replaces the "%d" placeholder in the message text by
                                // plain string replacement.
                                Toast.makeText(getContext(), getContext().getString(com.bstoneinfo.pics.R.string.selected_photos_over_limit).replace("%d", String.valueOf(selectLimit)), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }

                // Favorite mode reuses the select icon as a delete button, replacing any
                // multi-select icon and handler set above.
                if (favoriteMode) {
                    selectIcon.setImageResource(com.bstoneinfo.pics.R.drawable.favorite_delete_button);
                    setOnClickListener(selectIcon, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onFavoriteDelete(item);
                        }
                    });
                    selectIcon.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * The adapter is refreshed as a whole after the removal, which also rebinds rows whose
         * positions shifted.
         */
        private void removeItemAt(int index, View view) {
            recyclerFrame.removeItem(index);
            recyclerFrame.notifyDataSetChanged();
        }

        private void openItem(PictureItem data, View view){
            openSlide(data);
        }
    }

    protected void onFavoriteDelete(PictureItem item) {
    }
}
