/*
 * Provides a RecyclerView adapter that holds items of mixed classes and picks a row layout per
 * item class. Callers register a holder creator per class, and the position of that class in the
 * registration list becomes the view type. onCreateViewHolder turns the type back into the
 * creator, and onBindViewHolder hands the item to the holder's bind. Item changes go through
 * insert, remove, update and clear, each of which notifies the adapter so the list redraws.
 */
package com.obvito.lib.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.obvito.lib.appbase.R;
import com.obvito.lib.utils.ESUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ESRecyclerView {
    /**
     * 数据适配器
     *
     * @param <D> 数据类型
     */
    public static class Adapter<D> extends RecyclerView.Adapter<ViewHolder> {
        protected ItemClickListener itemClickListener;
        private final List<D> items = new ArrayList<>();
        /**
         * Item classes in registration order; a class's index here is the view type reported for
         * its items.
         */
        private final List<Class<? extends D>> itemClasses = new ArrayList<>();
        private final Map<Class, IViewHolderCreator> creators = new HashMap<>();
        private IViewHolderCreator defaultViewHolderCreator;

        /**
         * The clicked view is not passed on; the listener only receives the bound item.
         */
        private void dispatchItemClick(Object item, View view) {
            itemClickListener.onClick(item);
        }

        /**
         * 添加默认的ViewHolder创建器
         *
         * @param creator ViewHolder创建器
         */
        public void addDefaultViewHolderCreator(IViewHolderCreator creator) {
            defaultViewHolderCreator = creator;
        }

        /**
         * 添加Holder创建器
         *
         * @param itemClass 数据类型
         * @param creator   ViewHolder创建器
         */
        public void addViewHolderCreator(Class<? extends D> itemClass, IViewHolderCreator creator) {
            // Skipping a class already listed keeps its view type fixed; registering it again only
            // swaps its creator.
            if (!itemClasses.contains(itemClass)) {
                itemClasses.add(itemClass);
            }
            creators.put(itemClass, creator);
        }

        /**
         * 在末尾增加数据
         *
         * @param item 待增加数据
         */
        public void append(D item) {
            insert(items.size(), item);
        }

        /**
         * 清空数据
         */
        public void clear() {
            items.clear();
            notifyDataSetChanged();
        }

        /**
         * 获取指定位置的数据
         *
         * @param position 位置
         * @return 数据
         */
        public D getItem(int position) {
            return items.get(position);
        }

        /**
         * 获取数据总数
         *
         * @return 数据总数
         */
        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * 获取指定位置数据的类型
         *
         * @param position 位置
         * @return 数据类型
         */
        @Override
        public int getItemViewType(int position) {
            // Matches the exact runtime class, so a subclass of a registered class is not found.
            // For example, with String registered first and Integer second, an Integer item gives
            // type 1 and a Long item gives -1, which onCreateViewHolder sends to the default
            // creator.
            return itemClasses.indexOf(items.get(position).getClass());
        }

        /**
         * 获取所有数据
         *
         * @return 所有数据
         */
        public List<D> getItems() {
            return items;
        }

        /**
         * 获取指定数据的位置
         *
         * @param item 数据
         * @return 位置
         */
        public int getPosition(D item) {
            return items.indexOf(item);
        }

        /**
         * 插入数据
         *
         * @param index 位置
         * @param item  待插入数据
         */
        public void insert(int index, D item) {
            items.add(index, item);
            notifyItemInserted(index);
        }

        /**
         * 删除数据
         *
         * @param position 删除数据位置
         */
        public void remove(int position) {
            items.remove(position);
            notifyItemRemoved(position);
            // Rows after the removed one shift down by one, so they are rebound to pass their new
            // positions to bind.
            notifyItemRangeChanged(position, items.size());
        }

        /**
         * 设置数据点击事件监听器
         *
         * @param listener 监听器
         */
        public void setItemClickListener(ItemClickListener<D> listener) {
            itemClickListener = listener;
        }

        /**
         * 更新一组数据
         *
         * @param items 一组数据
         */
        public void update(List<D> items) {
            // Clears with a full data-set notification, then appends the new list as one ranged
            // insertion.
            clear();
            append(items);
        }

        /**
         * 在末尾添加一组数据
         *
         * @param items 一组数据
         */
        public void append(List<D> items) {
            insert(this.items.size(), items);
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            D item = getItem(position);
            holder.bind(position, item);
            // The listener is attached at bind time and captures this row's item, so a listener
            // set after rows are bound reaches them only when they are rebound.
            if (itemClickListener != null)
                ESUtils.setOnClickListener(holder.itemView, view -> dispatchItemClick(item, view));
        }

        @NonNull
        @Override
        public final ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // A negative type comes from getItemViewType when the item's class has no registered
            // creator.
            if (viewType < 0) {
                //没找到对应的ViewHolder类型
                if (defaultViewHolderCreator != null) {
                    return defaultViewHolderCreator.onCreateViewHolder(parent);
                }
                // Without a default creator, unregistered items get an empty placeholder row whose
                // bind does nothing.
                return new ViewHolder(parent, R.layout.recycle_empty_item) {
                    @Override
                    protected void bind(int position, Object item) {
                    }
                };
            }

            Class itemClass = itemClasses.get(viewType);
            return creators.get(itemClass).onCreateViewHolder(parent);
        }

        /**
         * 插入一组数据
         *
         * @param index 位置
         * @param items 一组数据
         */
        public void insert(int index, List<D> items) {
            this.items.addAll(index, items);
            // Uses the incoming list's size, so the rows from index onward are reported as new in
            // a single range.
            notifyItemRangeInserted(index, items.size());
        }

        /**
         * 更新指定位置数据
         *
         * @param index 位置
         * @param item  待更新数据
         */
        public void update(int index, D item) {
            items.set(index, item);
            notifyItemChanged(index);
        }

        @Override
        public long getItemId(int pos) {
            // The id is the row position itself, so it follows the slot rather than the item.
            return pos;
        }
    }

    public interface ItemClickListener<D> {
        /**
         * 数据点击事件回调
         *
         * @param item 点击的数据
         */
        void onClick(D item);
    }

    /**
     * Inflates the given layout into the parent without attaching it, as RecyclerView requires;
     * subclasses fill the views in bind.
     */
    public static abstract class ViewHolder<T> extends RecyclerView.ViewHolder {
        public ViewHolder(@NonNull ViewGroup parent, int layoutRes) {
            super(LayoutInflater.from(parent.getContext()).inflate(layoutRes, parent, false));
        }

        protected abstract void bind(int position, T item);

        public final <T extends View> T findViewById(@IdRes int id) {
            return itemView.findViewById(id);
        }

        public final Context getContext() {
            return itemView.getContext();
        }
    }

    public interface IViewHolderCreator {
        ViewHolder onCreateViewHolder(ViewGroup parent);
    }
}
