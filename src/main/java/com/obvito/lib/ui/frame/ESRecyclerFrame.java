/*
 * Builds a list screen from a RelativeLayout root holding a disabled SwipeRefreshLayout, which
 * wraps a RecyclerView driven by a FlexibleAdapter. Overlay views for the loading, empty and retry
 * states are added to the root on first use. Caller items implementing IRecyclerViewItem are
 * wrapped in ItemWrapper, so the adapter takes each row's layout and binding from the item itself.
 * Once setDataSource registers the listener and starts a load, the callbacks switch the overlays
 * and hand each page to the adapter through onLoadMoreComplete. Endless scrolling with the
 * LoadmoreItem footer then asks the source for further pages through paginationListener. The
 * footer status is shared between the listener callbacks and bind time, and each change triggers a
 * full data-set notification.
 */
package com.obvito.lib.ui.frame;

import android.animation.Animator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.obvito.lib.R;
import com.obvito.lib.data.ESDataSource;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.Payload;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.ArrayList;
import java.util.List;

@Deprecated
public class ESRecyclerFrame<DATA_TYPE extends ESRecyclerFrame.IRecyclerViewItem> extends ESFrame {

    private final SwipeRefreshLayout swipeRefreshLayout;
    private final RecyclerView recyclerView;
    private final FlexibleAdapter<AbstractFlexibleItem> adapter;
    private final LoadmoreItem loadmoreItem;
    /**
     * Also the footer's view type, which is how the span lookup recognises the footer row. The
     * lookup reads this field on every call, so a later setter call is still seen.
     */
    private int loadmoreLayoutRes = R.layout.recycle_view_loadmore;
    /**
     * For this id and the next two, a value of 0 or less makes the matching overlay a blank
     * FrameLayout instead of an inflated layout.
     */
    private int loadingLayoutRes = R.layout.recycle_view_loading;
    private int refreshLayoutRes = R.layout.recycle_view_refresh;
    private int emptyLayoutRes = 0;
    /**
     * These stay null until the matching getter builds them and adds them to the root; each is
     * built at most once.
     */
    private ViewGroup emptyView;
    private ViewGroup loadingView;
    private ViewGroup refreshView;

    private ESDataSource dataSource;
    private ESDataSource.ESDataSourceListener<DATA_TYPE> dataSourceListener = new ESDataSource.ESDataSourceListener<DATA_TYPE>() {
        @Override
        public void onBeginLoading() {
            // The full-screen loading overlay is shown only while the list is empty; later pages
            // rely on the footer instead.
            if (adapter.getItemCount() == 0) {
                getRefreshView().setVisibility(View.GONE);
                getLoadingView().setVisibility(View.VISIBLE);
            }
            // The pagination listener and footer are registered again whenever the adapter reports
            // endless scroll off, so a load after a failure or after the data end brings the
            // footer back.
            if (!adapter.isEndlessScrollEnabled()) {
                adapter.setEndlessScrollListener(paginationListener, loadmoreItem);
            }
            // Moves the footer back to its progress state; setStatus also notifies a full data-set
            // change.
            loadmoreItem.setStatus(LoadmoreStatusEnum.MORE_TO_LOAD);
        }

        @Override
        public void onLoadFailed(Exception e) {
            // On failure an empty list gets the retry overlay, whose click calls loadData again. A
            // non-empty list keeps its rows, drops the endless progress item and marks the footer
            // ON_ERROR so its refresh button shows.
            getLoadingView().setVisibility(View.GONE);
            if (adapter.getItemCount() == 0) {
                getRefreshView().setVisibility(View.VISIBLE);
            } else {
                adapter.setEndlessProgressItem(null);
                loadmoreItem.setStatus(LoadmoreStatusEnum.ON_ERROR);
            }
        }

        @Override
        public void onLoadSuccess(List<DATA_TYPE> items, boolean dataEnd) {
            List<AbstractFlexibleItem> wrappedItems = new ArrayList<>();
            for (DATA_TYPE item : items) {
                wrappedItems.add(new ItemWrapper<>(item));
            }
            // Appends the page through the adapter's load-more path. The empty check below runs
            // after this append, so it sees the rows just added.
            adapter.onLoadMoreComplete(wrappedItems);
            getLoadingView().setVisibility(View.GONE);
            if (adapter.getItemCount() == 0) {
                getEmptyView().setVisibility(View.VISIBLE);
            } else if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
            // At the data end the progress item is cleared, so endless scrolling stops asking for
            // more.
            if (dataEnd) {
                adapter.setEndlessProgressItem(null);
            }
        }
    };


    /**
     * A GridLayoutManager gets its span lookup wrapped before it is attached. Overlays added to
     * the root later draw above the swipe layout, because RelativeLayout draws later children on
     * top.
     */
    public ESRecyclerFrame(Context context, RecyclerView.LayoutManager layoutManager) {
        super(new RelativeLayout(context));

        applySpanSizeLookup(layoutManager);

        swipeRefreshLayout = new SwipeRefreshLayout(context);
        getRootView().addView(swipeRefreshLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Pull-to-refresh stays off; callers can turn it on through getSwipeRefreshLayout.
        swipeRefreshLayout.setEnabled(false);

        recyclerView = new RecyclerView(context);
        swipeRefreshLayout.addView(recyclerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        recyclerView.setLayoutManager(layoutManager);
        setItemAnimator(new DefaultItemAnimator());

        adapter = new FlexibleAdapter(new ArrayList<>());
        recyclerView.setAdapter(adapter);

        // A single footer instance serves all loads; its identity-based equals means only this
        // object matches it.
        loadmoreItem = new LoadmoreItem();
    }

    /**
     * Keeps the input order; an empty list gives an empty list.
     */
    private List<AbstractFlexibleItem> wrapItems(List<DATA_TYPE> items) {
        List<AbstractFlexibleItem> wrappedItems = new ArrayList<>();
        for (DATA_TYPE item : items) {
            wrappedItems.add(new ItemWrapper<>(item));
        }
        return wrappedItems;
    }

    /**
     * Inflated with a null parent, so the MATCH_PARENT params passed to addView are what size it.
     * Later calls return the same view.
     */
    private View getEmptyView() {
        if (emptyView != null) {
            return emptyView;
        }

        if (emptyLayoutRes > 0) {
            emptyView = (ViewGroup) LayoutInflater.from(getContext()).inflate(emptyLayoutRes, null);
        } else {
            emptyView = new FrameLayout(getContext());
        }
        getRootView().addView(emptyView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return emptyView;
    }

    private View getLoadingView() {
        if (loadingView != null) {
            return loadingView;
        }

        if (loadingLayoutRes > 0) {
            loadingView = (ViewGroup) LayoutInflater.from(getContext()).inflate(loadingLayoutRes, null);
        } else {
            loadingView = new FrameLayout(getContext());
        }
        getRootView().addView(loadingView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return loadingView;
    }

    private View getRefreshView() {
        if (refreshView != null) {
            return refreshView;
        }

        if (refreshLayoutRes > 0) {
            refreshView = (ViewGroup) LayoutInflater.from(getContext()).inflate(refreshLayoutRes, null);
        } else {
            refreshView = new FrameLayout(getContext());
        }
        // A child tagged "refresh" becomes the click target; without one, the whole overlay
        // retries. Clicks do nothing while no data source is set.
        View refreshButton = refreshView.findViewWithTag("refresh");
        setOnClickListener(refreshButton == null ? refreshView : refreshButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dataSource != null) {
                    dataSource.loadData();
                }
            }
        });
        getRootView().addView(refreshView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return refreshView;
    }

    /**
     * Runs in the constructor before the adapter field is assigned. This works because the adapter
     * is read only when the grid asks for a span size. Example with spanCount 3: a row of view
     * type 0 or loadmoreLayoutRes gets 3, any other row gets the earlier lookup's answer, or 1 if
     * there was none.
     */
    private void applySpanSizeLookup(RecyclerView.LayoutManager layoutManager) {
        if (layoutManager instanceof GridLayoutManager) {
            final GridLayoutManager gridManager = (GridLayoutManager) layoutManager;
            final GridLayoutManager.SpanSizeLookup originalLookup = gridManager.getSpanSizeLookup();

            gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    // Items without a layout and the load-more item take the full row
                    int itemViewType = adapter.getItemViewType(position);
                    if (itemViewType == 0 || itemViewType == loadmoreLayoutRes) {
                        return gridManager.getSpanCount();
                    }
                    if (originalLookup != null) {
                        return originalLookup.getSpanSize(position);
                    }
                    return 1;
                }
            });
        }
    }

    public void addItem(DATA_TYPE newItem) {
        adapter.addItem(new ItemWrapper<>(newItem));
    }

    public void addItem(int position, DATA_TYPE newItem) {
        adapter.addItem(position, new ItemWrapper<>(newItem));
    }

    public void addItemDecoration(RecyclerView.ItemDecoration decor) {
        recyclerView.addItemDecoration(decor);
    }

    public void addItemDecoration(RecyclerView.ItemDecoration decor, int index) {
        recyclerView.addItemDecoration(decor, index);
    }

    /**
     * Passes -1 as the start position, which the adapter takes as the end of the list.
     */
    public void addItems(List<DATA_TYPE> newItems) {
        addItems(-1, newItems);
    }

    public void addItems(int positionStart, List<DATA_TYPE> newItems) {
        adapter.addItems(positionStart, wrapItems(newItems));
    }

    public void addOnScrollListener(RecyclerView.OnScrollListener listener) {
        recyclerView.addOnScrollListener(listener);
    }

    public void clear() {
        adapter.clear();
    }

    /**
     * Detaches the listener before the base teardown, so the source no longer calls back into this
     * frame.
     */
    @Override
    public void destroy() {
        if (dataSource != null) {
            dataSource.removeListener(dataSourceListener);
        }
        super.destroy();
    }

    public FlexibleAdapter getAdapter() {
        return adapter;
    }

    /**
     * Casts the row to ItemWrapper, so the position must refer to a caller item and not the
     * footer.
     */
    public DATA_TYPE getItem(int position) {
        return (DATA_TYPE) ((ItemWrapper) adapter.getItem(position)).getData();
    }

    /**
     * Uses the adapter's main item count rather than its total item count.
     */
    public int getItemCount() {
        return adapter.getMainItemCount();
    }

    /**
     * The view type is the row's layout resource, which the span lookup also relies on.
     */
    public int getItemLayoutResource(int position) {
        return adapter.getItemViewType(position);
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public SwipeRefreshLayout getSwipeRefreshLayout() {
        return swipeRefreshLayout;
    }

    public void notifyDataSetChanged() {
        adapter.notifyDataSetChanged();
    }

    public void removeItem(int position) {
        adapter.removeItem(position);
    }

    public void removeOnScrollListener(RecyclerView.OnScrollListener listener) {
        recyclerView.removeOnScrollListener(listener);
    }

    /**
     * Moves the listener from any previous source to the new one and starts a load at once;
     * passing null only detaches.
     */
    public void setDataSource(ESDataSource dataSource) {
        if (this.dataSource != null) {
            this.dataSource.removeListener(dataSourceListener);
        }
        this.dataSource = dataSource;
        if (dataSource != null) {
            dataSource.addListener(dataSourceListener);
            dataSource.loadData();
        }
    }

    /**
     * Read only when the empty overlay is first built, so it must be set before the first empty
     * result.
     */
    public void setEmptyLayoutRes(int layoutRes) {
        this.emptyLayoutRes = layoutRes;
    }

    public void setEndlessPageSize(@IntRange(from = 0) int pageSize) {
        adapter.setEndlessPageSize(pageSize);
    }

    public void setEndlessScrollThreshold(@IntRange(from = 1) int threshold) {
        adapter.setEndlessScrollThreshold(threshold);
    }

    public void setEndlessTargetCount(@IntRange(from = 0) int countTarget) {
        adapter.setEndlessTargetCount(countTarget);
    }

    public void setItemAnimator(RecyclerView.ItemAnimator animator) {
        recyclerView.setItemAnimator(animator);
    }

    /**
     * Read only when the loading overlay is first built, so it must be set before the first load
     * begins.
     */
    public void setLoadingLayoutRes(int layoutRes) {
        this.loadingLayoutRes = layoutRes;
    }

    public void setLoadmoreLayoutRes(int layoutRes) {
        loadmoreLayoutRes = layoutRes;
    }

    /**
     * Read only when the retry overlay is first built, so it must be set before the first failure
     * on an empty list.
     */
    public void setRefreshLayoutRes(int layoutRes) {
        this.refreshLayoutRes = layoutRes;
    }

    /**
     * Enables/disables the Swipe on items.
     *
     * @param enable the value indicating whether to enable or disable the Swipe on items
     */
    public void setSwipeEnabled(boolean enable) {
        adapter.setSwipeEnabled(enable);
    }

    /**
     * Replaces all rows with freshly wrapped items.
     */
    public void updateDataSet(List<DATA_TYPE> items) {
        adapter.updateDataSet(wrapItems(items));
    }

    public void updateItem(int position, DATA_TYPE newItem) {
        // Replaces the row with a new wrapper and no payload.
        adapter.updateItem(position, new ItemWrapper<>(newItem), null);
    }

    /**
     * The layout id returned here also serves as the row's view type.
     */
    public static interface IRecyclerViewItem {
        int getLayoutResource();

        void bindViewHolder(ESRecyclerViewHolder holder, int position);
    }

    /**
     * A null item gets layout 0 and binds nothing, and the span lookup then makes that row full
     * width.
     */
    private static class ItemWrapper<DATA_TYPE extends IRecyclerViewItem> extends AbstractFlexibleItem<ESRecyclerViewHolder> {
        private final DATA_TYPE data;

        ItemWrapper(DATA_TYPE data) {
            this.data = data;
        }

        @Override
        public int getLayoutRes() {
            if (data != null) {
                return data.getLayoutResource();
            }
            return 0;
        }

        @Override
        public boolean equals(Object obj) {
            IRecyclerViewItem data2;
            try {
                data2 = ((ItemWrapper) obj).data;
            } catch (Exception e) {
                data2 = null;
            }
            if (data == null && data2 == null) {
                return true;
            }
            if (data == null || data2 == null) {
                return false;
            }
            return data.equals(data2);
        }

        @Override
        public void bindViewHolder(FlexibleAdapter adapter, ESRecyclerViewHolder holder, int position, List payloads) {
            if (data != null) {
                data.bindViewHolder(holder, position);
            }
        }

        @Override
        public ESRecyclerViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
            return new ESRecyclerViewHolder(view, adapter);
        }

        public DATA_TYPE getData() {
            return data;
        }
    }

    /**
     * An inner class, so its layout follows the frame's loadmoreLayoutRes and setStatus can notify
     * the frame's adapter.
     */
    private class LoadmoreItem extends AbstractFlexibleItem<LoadmoreViewHolder> {
        private LoadmoreStatusEnum status = LoadmoreStatusEnum.MORE_TO_LOAD;

        @Override
        public int getLayoutRes() {
            return loadmoreLayoutRes;
        }

        @Override
        public boolean equals(Object obj) {
            return this == obj;
        }

        /**
         * The status is recomputed at bind time and kept for later binds. When isEndlessScrollEnabled() is false and
         * the source has not failed, the footer hides itself. Otherwise a NO_MORE_LOAD payload
         * switches the footer to NO_MORE_LOAD.
         */
        @Override
        public void bindViewHolder(FlexibleAdapter<IFlexible> adapter, LoadmoreViewHolder holder, int position, List<Object> payloads) {
            String message = "status=" + status + " payloads=" + payloads;
            if (!adapter.isEndlessScrollEnabled()) {
                if (!dataSource.isFailed()) {
                    status = LoadmoreStatusEnum.LOAD_FINISHED;
                }
            } else {
                if (payloads.contains(Payload.NO_MORE_LOAD)) {
                    status = LoadmoreStatusEnum.NO_MORE_LOAD;
                }
            }
            holder.showStatus(status);
        }

        @Override
        public LoadmoreViewHolder createViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
            return new LoadmoreViewHolder(view, adapter);
        }

        /**
         * Stores the status and notifies a full change so the footer rebinds with it.
         */
        void setStatus(LoadmoreStatusEnum status) {
            this.status = status;
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The retry control is found by the tag "refresh", and its click reloads from the frame's
     * current data source.
     */
    private class LoadmoreViewHolder extends ESRecyclerViewHolder {
        /**
         * Field initializers run after the super constructor, so itemView is already set when this
         * lookup runs.
         */
        ProgressBar progressBar = getProgressBar(R.id.progressbar);
        View refreshButton;

        LoadmoreViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            refreshButton = getView("refresh");
            setClickListener(refreshButton, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dataSource.loadData();
                }
            });
        }

        /**
         * Adds an alpha animator starting from 0 for this footer when scroll animations run.
         */
        @Override
        public void scrollAnimators(@NonNull List<Animator> animators, int position, boolean isForward) {
            eu.davidea.flexibleadapter.helpers.AnimatorHelper.alphaAnimator(animators, itemView, 0.0F);
        }

        /**
         * MORE_TO_LOAD and ON_CANCEL both fall through to the progress state. LOAD_FINISHED hides
         * the item view; every other status shows it.
         */
        void showStatus(LoadmoreStatusEnum status) {
            String message = "status=" + status;
            // Set visible first so a footer hidden by an earlier LOAD_FINISHED shows again for any
            // other status.
            itemView.setVisibility(View.VISIBLE);
            switch (status) {
                case ON_ERROR: {
                    progressBar.setVisibility(View.GONE);
                    refreshButton.setVisibility(View.VISIBLE);
                    break;
                }
                case LOAD_FINISHED: {
                    itemView.setVisibility(View.GONE);
                    break;
                }
                case NO_MORE_LOAD: {
                    progressBar.setVisibility(View.GONE);
                    refreshButton.setVisibility(View.VISIBLE);
                    break;
                }
                default: {
                    progressBar.setVisibility(View.VISIBLE);
                    refreshButton.setVisibility(View.GONE);
                    break;
                }
            }
        }
    }

    public static enum LoadmoreStatusEnum {
        MORE_TO_LOAD, LOAD_FINISHED, NO_MORE_LOAD, ON_CANCEL, ON_ERROR;
    }

    /**
     * Registered in onBeginLoading. onLoadMore() asks the source for the next page unless the source
     * reports that its data has ended.
     */
    final FlexibleAdapter.EndlessScrollListener paginationListener = new FlexibleAdapter.EndlessScrollListener() {
        @Override
        public void noMoreLoad(int newItemsSize) {
            String message = "newItemsSize=" + newItemsSize;
        }

        @Override
        public void onLoadMore(int currentSize, int currentPage) {
            if (!dataSource.isDataEnd()) {
                dataSource.loadData();
            }
        }
    };
}
