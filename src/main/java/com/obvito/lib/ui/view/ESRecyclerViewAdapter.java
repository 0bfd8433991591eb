package com.obvito.lib.ui.view;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter whose rows are {@link ESRecyclerItemView}s. Each item is stored with the view type it
 * was appended with, and {@link #createItemView(ViewGroup, int)} builds the row for that type.
 */
public abstract class ESRecyclerViewAdapter extends RecyclerView.Adapter<ESRecyclerViewAdapter.ItemViewHolder> {

    private final List<Object> items = new ArrayList<>();
    private final List<Integer> viewTypes = new ArrayList<>();

    /**
     * 创建行视图
     *
     * @param parent   the RecyclerView
     * @param viewType the type the item was appended with
     */
    protected abstract ESRecyclerItemView createItemView(ViewGroup parent, int viewType);

    /**
     * 在末尾添加一组同类型的数据
     *
     * @param data     数据
     * @param viewType 数据的视图类型
     */
    public void append(List<?> data, int viewType) {
        int start = items.size();
        items.addAll(data);
        for (int i = 0; i < data.size(); i++) {
            viewTypes.add(viewType);
        }
        notifyItemRangeInserted(start, data.size());
    }

    /**
     * 清空数据
     */
    public void clear() {
        items.clear();
        viewTypes.clear();
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return viewTypes.get(position);
    }

    @NonNull
    @Override
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ItemViewHolder(createItemView(parent, viewType));
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        holder.rowView.bind(position, items.get(position));
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        final ESRecyclerItemView rowView;

        ItemViewHolder(ESRecyclerItemView rowView) {
            super(rowView);
            this.rowView = rowView;
        }
    }
}
