// Small working replacement for FlexibleAdapter 5 (eu.davidea; the served 5.1.0 is Java 21 and lacks this class): only the members this app calls.
package eu.davidea.flexibleadapter;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import eu.davidea.flexibleadapter.items.IFlexible;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A RecyclerView adapter over a list of IFlexible items. The view type of a row is its item's
 * layout resource; the item makes and binds its own holder. Endless scrolling shows a progress
 * item at the end and asks the listener for more when the list is bound near its end. Rows can be
 * dragged to a new place (long press and/or a handle view) through an ItemTouchHelper.
 */
public class FlexibleAdapter<T extends IFlexible> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** Told when the list ends, and when it needs the next page. */
    public interface EndlessScrollListener {
        void noMoreLoad(int newItemsSize);

        void onLoadMore(int lastPosition, int currentPage);
    }

    private List<T> mItems;
    private final SparseArray<T> mTypeInstances = new SparseArray<>();
    private RecyclerView mRecyclerView;

    private T mProgressItem;
    private EndlessScrollListener mEndlessScrollListener;
    private boolean endlessScrollEnabled = false;
    private boolean endlessLoading = false;
    private int mEndlessScrollThreshold = 1;
    private int mEndlessPageSize = 0;
    private int mEndlessTargetCount = 0;

    private ItemTouchHelper mItemTouchHelper;
    private boolean longPressDragEnabled = false;
    private boolean handleDragEnabled = false;
    private boolean swipeEnabled = false;

    public FlexibleAdapter(List<T> items) {
        this(items, null, false);
    }

    public FlexibleAdapter(List<T> items, Object listeners) {
        this(items, listeners, false);
    }

    public FlexibleAdapter(List<T> items, Object listeners, boolean stableIds) {
        mItems = items == null ? new ArrayList<T>() : new ArrayList<>(items);
        if (stableIds) {
            setHasStableIds(true);
        }
    }

    /* ---- items ---- */

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    /** The count of real items, without the progress item of endless scrolling. */
    public int getMainItemCount() {
        return isProgressItemShown() ? mItems.size() - 1 : mItems.size();
    }

    public T getItem(int position) {
        if (position < 0 || position >= mItems.size()) {
            return null;
        }
        return mItems.get(position);
    }

    public List<T> getCurrentItems() {
        return Collections.unmodifiableList(mItems);
    }

    public int getGlobalPositionOf(IFlexible item) {
        return item == null ? -1 : mItems.indexOf(item);
    }

    /** Where new items go by default: at the end, before a shown progress item. */
    private int endPosition() {
        return getMainItemCount();
    }

    public boolean addItem(T item) {
        return addItem(endPosition(), item);
    }

    public boolean addItem(int position, T item) {
        if (item == null) {
            return false;
        }
        List<T> one = new ArrayList<>();
        one.add(item);
        return addItems(position, one);
    }

    /** A negative or too large position adds at the end. */
    public boolean addItems(int position, List<T> items) {
        if (items == null || items.isEmpty()) {
            return false;
        }
        if (position < 0 || position > endPosition()) {
            position = endPosition();
        }
        mItems.addAll(position, items);
        notifyItemRangeInserted(position, items.size());
        return true;
    }

    public void removeItem(int position) {
        if (position < 0 || position >= mItems.size()) {
            return;
        }
        mItems.remove(position);
        notifyItemRemoved(position);
    }

    public void updateItem(int position, T item, Object payload) {
        if (position < 0 || position >= mItems.size()) {
            return;
        }
        mItems.set(position, item);
        notifyItemChanged(position, payload);
    }

    /** Replaces all items with a copy of the given list. */
    public void updateDataSet(List<T> items) {
        mItems = items == null ? new ArrayList<T>() : new ArrayList<>(items);
        notifyDataSetChanged();
    }

    public void clear() {
        int count = mItems.size();
        mItems.clear();
        notifyItemRangeRemoved(0, count);
    }

    /* ---- views ---- */

    @Override
    public int getItemViewType(int position) {
        T item = getItem(position);
        if (item == null) {
            return 0;
        }
        int layoutRes = item.getLayoutRes();
        mTypeInstances.put(layoutRes, item);
        return layoutRes;
    }

    @Override
    public long getItemId(int position) {
        T item = getItem(position);
        return item == null ? RecyclerView.NO_ID : item.hashCode();
    }

    @Override
    @SuppressWarnings("unchecked")
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        T item = mTypeInstances.get(viewType);
        // Layout 0 stands for an item without a layout: it gets an empty row.
        View view = viewType == 0 ? new FrameLayout(parent.getContext())
                : LayoutInflater.from(parent.getContext()).inflate(viewType, parent, false);
        return item.createViewHolder(view, (FlexibleAdapter<IFlexible>) this);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        onBindViewHolder(holder, position, Collections.emptyList());
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List<Object> payloads) {
        T item = getItem(position);
        if (item != null) {
            item.bindViewHolder((FlexibleAdapter<IFlexible>) this, holder, position, payloads);
        }
        onLoadMore(position);
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        mRecyclerView = recyclerView;
        if (mItemTouchHelper != null) {
            mItemTouchHelper.attachToRecyclerView(recyclerView);
        }
    }

    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        if (mItemTouchHelper != null) {
            mItemTouchHelper.attachToRecyclerView(null);
        }
        mRecyclerView = null;
    }

    /* ---- endless scrolling ---- */

    public boolean isEndlessScrollEnabled() {
        return endlessScrollEnabled;
    }

    public FlexibleAdapter<T> setEndlessScrollListener(EndlessScrollListener listener, T progressItem) {
        mEndlessScrollListener = listener;
        return setEndlessProgressItem(progressItem);
    }

    /** A null item turns endless scrolling off; a shown progress item stays until the next load ends. */
    public FlexibleAdapter<T> setEndlessProgressItem(T progressItem) {
        endlessScrollEnabled = progressItem != null;
        if (progressItem != null) {
            mProgressItem = progressItem;
        }
        return this;
    }

    public FlexibleAdapter<T> setEndlessScrollThreshold(int thresholdItems) {
        mEndlessScrollThreshold = Math.max(1, thresholdItems);
        return this;
    }

    /** A page shorter than this ends endless scrolling; 0 turns the check off. */
    public FlexibleAdapter<T> setEndlessPageSize(int pageSize) {
        mEndlessPageSize = Math.max(0, pageSize);
        return this;
    }

    /** Endless scrolling ends once this many items are shown; 0 turns the check off. */
    public FlexibleAdapter<T> setEndlessTargetCount(int targetCount) {
        mEndlessTargetCount = Math.max(0, targetCount);
        return this;
    }

    public int getEndlessCurrentPage() {
        if (mEndlessPageSize > 0) {
            return (int) Math.ceil((double) getMainItemCount() / mEndlessPageSize);
        }
        return 0;
    }

    private boolean isProgressItemShown() {
        return mProgressItem != null && !mItems.isEmpty() && mItems.get(mItems.size() - 1) == mProgressItem;
    }

    /** Binding a row within the threshold of the end shows the progress item and asks for more. */
    protected void onLoadMore(int position) {
        if (!endlessScrollEnabled || endlessLoading || getItem(position) == mProgressItem) {
            return;
        }
        if (position < getItemCount() - mEndlessScrollThreshold) {
            return;
        }
        endlessLoading = true;
        Runnable loadMore = new Runnable() {
            @Override
            public void run() {
                showProgressItem();
                if (mEndlessScrollListener != null) {
                    mEndlessScrollListener.onLoadMore(getMainItemCount(), getEndlessCurrentPage());
                }
            }
        };
        // Not while the RecyclerView is laying out (this runs inside a bind).
        if (mRecyclerView != null) {
            mRecyclerView.post(loadMore);
        } else {
            loadMore.run();
        }
    }

    private void showProgressItem() {
        if (mProgressItem != null && !isProgressItemShown()) {
            mItems.add(mProgressItem);
            notifyItemInserted(mItems.size() - 1);
        }
    }

    private void hideProgressItem() {
        if (isProgressItemShown()) {
            int position = mItems.size() - 1;
            mItems.remove(position);
            notifyItemRemoved(position);
        }
    }

    /** Ends a load: adds the new items where the progress item was and decides whether more can come. */
    public void onLoadMoreComplete(List<T> newItems) {
        int newItemsSize = newItems == null ? 0 : newItems.size();
        int totalItemCount = newItemsSize + getMainItemCount();
        if ((mEndlessPageSize > 0 && newItemsSize < mEndlessPageSize)
                || (mEndlessTargetCount > 0 && totalItemCount >= mEndlessTargetCount)) {
            setEndlessProgressItem(null);
        }
        hideProgressItem();
        if (newItemsSize > 0) {
            addItems(endPosition(), newItems);
        }
        endlessLoading = false;
        if (newItemsSize == 0 || !endlessScrollEnabled) {
            int progressPosition = getGlobalPositionOf(mProgressItem);
            if (progressPosition >= 0) {
                notifyItemChanged(progressPosition, Payload.NO_MORE_LOAD);
            }
            if (mEndlessScrollListener != null) {
                mEndlessScrollListener.noMoreLoad(newItemsSize);
            }
        }
    }

    /* ---- drag and swipe ---- */

    public boolean isLongPressDragEnabled() {
        return longPressDragEnabled;
    }

    public boolean isHandleDragEnabled() {
        return handleDragEnabled;
    }

    public boolean isSwipeEnabled() {
        return swipeEnabled;
    }

    public FlexibleAdapter<T> setLongPressDragEnabled(boolean enabled) {
        longPressDragEnabled = enabled;
        initializeItemTouchHelper();
        return this;
    }

    public FlexibleAdapter<T> setHandleDragEnabled(boolean enabled) {
        handleDragEnabled = enabled;
        initializeItemTouchHelper();
        return this;
    }

    public FlexibleAdapter<T> setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
        initializeItemTouchHelper();
        return this;
    }

    public ItemTouchHelper getItemTouchHelper() {
        initializeItemTouchHelper();
        return mItemTouchHelper;
    }

    private void initializeItemTouchHelper() {
        if (mItemTouchHelper != null) {
            return;
        }
        mItemTouchHelper = new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public boolean isLongPressDragEnabled() {
                return longPressDragEnabled;
            }

            @Override
            public boolean isItemViewSwipeEnabled() {
                return swipeEnabled;
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                // The progress item stays where it is.
                if (getItem(viewHolder.getAdapterPosition()) == mProgressItem) {
                    return 0;
                }
                int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
                if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {
                    dragFlags |= ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
                }
                int swipeFlags = ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
                return makeMovementFlags(dragFlags, swipeFlags);
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
                if (getItem(target.getAdapterPosition()) == mProgressItem) {
                    return false;
                }
                return onItemMove(source.getAdapterPosition(), target.getAdapterPosition());
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }
        });
        if (mRecyclerView != null) {
            mItemTouchHelper.attachToRecyclerView(mRecyclerView);
        }
    }

    /** Moves the item at fromPosition to toPosition. */
    public boolean onItemMove(int fromPosition, int toPosition) {
        if (fromPosition < 0 || toPosition < 0 || fromPosition >= mItems.size() || toPosition >= mItems.size()) {
            return false;
        }
        mItems.add(toPosition, mItems.remove(fromPosition));
        notifyItemMoved(fromPosition, toPosition);
        return true;
    }
}
