// Small working replacement for LoadMoreWrapper by nukc (com.github.nukc; was on JCenter, not served): only the members this app calls.
package com.github.nukc.LoadMoreWrapper;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Shows the wrapped adapter's rows and, after them, a footer row. While more can be loaded the
 * footer shows the loading view and asks the listener for the next page as soon as it comes into
 * sight; after a failed load it shows the failed view, which retries when tapped.
 */
public class LoadMoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    static final int TYPE_FOOTER = -404;
    static final int TYPE_LOAD_FAILED = -405;
    static final int TYPE_NO_MORE = -406;

    /** Asked for the next page; the loader reports through the given Enabled. */
    public interface OnLoadMoreListener {
        void onLoadMore(Enabled enabled);
    }

    /** What the loader tells the adapter after a load. */
    public class Enabled {
        public void setLoadMoreEnabled(boolean enabled) {
            LoadMoreAdapter.this.setLoadMoreEnabled(enabled);
        }

        public void setLoadFailed(boolean failed) {
            LoadMoreAdapter.this.setLoadFailed(failed);
        }

        public boolean getLoadMoreEnabled() {
            return mLoadMoreEnabled;
        }
    }

    private final RecyclerView.Adapter mAdapter;
    private final Enabled mEnabled = new Enabled();
    private RecyclerView mRecyclerView;
    private OnLoadMoreListener mListener;
    private int mFooterRes;
    private int mLoadFailedRes;
    private boolean mShowNoMoreEnabled = true;
    private boolean mLoadMoreEnabled = true;
    private boolean mLoadFailed = false;
    private boolean mIsLoading = false;

    /** Passes the wrapped adapter's changes on; any change ends the current load. */
    private final RecyclerView.AdapterDataObserver mObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onChanged() {
            mIsLoading = false;
            notifyDataSetChanged();
            postCheck();
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount) {
            notifyItemRangeChanged(positionStart, itemCount);
        }

        @Override
        public void onItemRangeChanged(int positionStart, int itemCount, Object payload) {
            notifyItemRangeChanged(positionStart, itemCount, payload);
        }

        @Override
        public void onItemRangeInserted(int positionStart, int itemCount) {
            mIsLoading = false;
            notifyItemRangeInserted(positionStart, itemCount);
            postCheck();
        }

        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            mIsLoading = false;
            notifyItemRangeRemoved(positionStart, itemCount);
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            for (int i = 0; i < itemCount; i++) {
                notifyItemMoved(fromPosition + i, toPosition + i);
            }
        }
    };

    private final RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            checkLoadMore();
        }
    };

    public LoadMoreAdapter(RecyclerView.Adapter adapter) {
        mAdapter = adapter;
        setHasStableIds(adapter.hasStableIds());
        mAdapter.registerAdapterDataObserver(mObserver);
    }

    void setFooterView(int layoutRes) {
        mFooterRes = layoutRes;
    }

    void setLoadFailedView(int layoutRes) {
        mLoadFailedRes = layoutRes;
    }

    void setShowNoMoreEnabled(boolean enabled) {
        mShowNoMoreEnabled = enabled;
    }

    void setLoadMoreListener(OnLoadMoreListener listener) {
        mListener = listener;
    }

    public void setLoadMoreEnabled(boolean enabled) {
        boolean hadFooter = hasFooter();
        mLoadMoreEnabled = enabled;
        mIsLoading = false;
        updateFooter(hadFooter);
    }

    public void setLoadFailed(boolean failed) {
        mLoadFailed = failed;
        mIsLoading = false;
        if (hasFooter()) {
            notifyItemChanged(mAdapter.getItemCount());
        }
    }

    private boolean hasFooter() {
        return mLoadMoreEnabled || mShowNoMoreEnabled;
    }

    private void updateFooter(boolean hadFooter) {
        int footerPosition = mAdapter.getItemCount();
        if (hadFooter && !hasFooter()) {
            notifyItemRemoved(footerPosition);
        } else if (!hadFooter && hasFooter()) {
            notifyItemInserted(footerPosition);
        } else if (hasFooter()) {
            notifyItemChanged(footerPosition);
        }
    }

    @Override
    public int getItemCount() {
        return mAdapter.getItemCount() + (hasFooter() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        if (position == mAdapter.getItemCount() && hasFooter()) {
            if (!mLoadMoreEnabled) {
                return TYPE_NO_MORE;
            }
            return mLoadFailed ? TYPE_LOAD_FAILED : TYPE_FOOTER;
        }
        return mAdapter.getItemViewType(position);
    }

    @Override
    public long getItemId(int position) {
        if (position >= mAdapter.getItemCount()) {
            return RecyclerView.NO_ID;
        }
        return mAdapter.getItemId(position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == TYPE_FOOTER || viewType == TYPE_LOAD_FAILED || viewType == TYPE_NO_MORE) {
            int layoutRes = viewType == TYPE_FOOTER ? mFooterRes : viewType == TYPE_LOAD_FAILED ? mLoadFailedRes : 0;
            View view;
            if (layoutRes != 0) {
                view = LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false);
            } else {
                // When no layout is set, and always for the no-more row, the footer here is an
                // empty FrameLayout, while the library inflates its own default loading, failed
                // and no-more layouts.
                view = new FrameLayout(parent.getContext());
                view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            }
            return new FooterHolder(view);
        }
        return mAdapter.onCreateViewHolder(parent, viewType);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        if (holder instanceof FooterHolder) {
            int type = getItemViewType(position);
            if (type == TYPE_LOAD_FAILED) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A tap retries: back to the loading view, which asks for the page again.
                        setLoadFailed(false);
                    }
                });
            } else {
                holder.itemView.setOnClickListener(null);
                if (type == TYPE_FOOTER) {
                    postCheck();
                }
            }
            return;
        }
        mAdapter.onBindViewHolder(holder, position, payloads);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder(holder, position, java.util.Collections.emptyList());
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onViewRecycled(RecyclerView.ViewHolder holder) {
        if (!(holder instanceof FooterHolder)) {
            mAdapter.onViewRecycled(holder);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onViewAttachedToWindow(RecyclerView.ViewHolder holder) {
        if (!(holder instanceof FooterHolder)) {
            mAdapter.onViewAttachedToWindow(holder);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onViewDetachedFromWindow(RecyclerView.ViewHolder holder) {
        if (!(holder instanceof FooterHolder)) {
            mAdapter.onViewDetachedFromWindow(holder);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        recyclerView.addOnScrollListener(mScrollListener);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof GridLayoutManager) {
            // The footer takes the whole row.
            final GridLayoutManager gridManager = (GridLayoutManager) layoutManager;
            final GridLayoutManager.SpanSizeLookup original = gridManager.getSpanSizeLookup();
            gridManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    if (position >= mAdapter.getItemCount()) {
                        return gridManager.getSpanCount();
                    }
                    return original != null ? original.getSpanSize(position) : 1;
                }
            });
        }
        mAdapter.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        recyclerView.removeOnScrollListener(mScrollListener);
        mRecyclerView = null;
        mAdapter.onDetachedFromRecyclerView(recyclerView);
    }

    private void postCheck() {
        if (mRecyclerView != null) {
            mRecyclerView.post(new Runnable() {
                @Override
                public void run() {
                    checkLoadMore();
                }
            });
        }
    }

    /** Asks for the next page when the loading footer is in sight and no load is running. */
    private void checkLoadMore() {
        if (mRecyclerView == null || mListener == null || mIsLoading || !mLoadMoreEnabled || mLoadFailed) {
            return;
        }
        RecyclerView.LayoutManager layoutManager = mRecyclerView.getLayoutManager();
        // Only LinearLayoutManager and its subclass GridLayoutManager lead to a load here, so with
        // a StaggeredGridLayoutManager the listener is never asked, unlike the library, which also
        // handles staggered grids.
        if (!(layoutManager instanceof LinearLayoutManager)) {
            return;
        }
        int lastVisible = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
        if (lastVisible != RecyclerView.NO_POSITION && lastVisible >= mAdapter.getItemCount()) {
            mIsLoading = true;
            mListener.onLoadMore(mEnabled);
        }
    }

    static class FooterHolder extends RecyclerView.ViewHolder {
        FooterHolder(View itemView) {
            super(itemView);
        }
    }
}
