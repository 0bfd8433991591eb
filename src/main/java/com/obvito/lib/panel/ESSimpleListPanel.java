/*
 * Presents one list of same-typed items in a vertical RecyclerView, with every row inflated from a
 * single layout resource and filled by the subclass's bindItem. The constructor registers a
 * default view-holder creator whose holders forward each bind to bindItem with the row view,
 * position and item. Initial data given to the constructor is appended, while setData later
 * replaces the adapter contents.
 */
package com.obvito.lib.panel;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvito.lib.view.ESRecyclerView;

import java.util.List;

/**
 * 简单单一类型数据列表视图控制器
 *
 * @param <DataType>
 */
public abstract class ESSimpleListPanel<DataType> extends ESPanel {
    protected final RecyclerView recyclerView;
    protected final ESRecyclerView.Adapter<DataType> adapter;

    /**
     * 构造
     *
     * @param context 上下文
     * @param itemRes 列表项资源
     */
    public ESSimpleListPanel(Context context, @LayoutRes int itemRes) {
        // Passing null data leaves the list empty until setData is called.
        this(context, null, itemRes);
    }

    /**
     * 构造
     *
     * @param context 上下文
     * @param data    初始化数据
     * @param itemRes 列表项资源
     */
    public ESSimpleListPanel(Context context, List<DataType> data, @LayoutRes int itemRes) {
        super(context);
        recyclerView = new RecyclerView(context);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        getRootView().addView(recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
        adapter = new ESRecyclerView.Adapter<>();
        // Registered before the adapter is attached and before initial data is appended, so every
        // row the adapter creates uses itemRes.
        adapter.addDefaultViewHolderCreator(group -> createViewHolder(itemRes, group));
        recyclerView.setAdapter(adapter);
        if (data != null) {
            adapter.append(data);
        }
    }

    private ESRecyclerView.ViewHolder createViewHolder(@LayoutRes int itemRes, ViewGroup group) {
        return new ESRecyclerView.ViewHolder<DataType>(group, itemRes) {
            @Override
            protected void bind(int position, DataType item) {
                // The qualified this reaches the outer panel from inside the anonymous holder, so
                // subclasses only implement bindItem.
                ESSimpleListPanel.this.bindItem(itemView, position, item);
            }
        };
    }

    /**
     * 获取内部数据适配器
     *
     * @return 适配器
     */
    public ESRecyclerView.Adapter<DataType> getAdapter() {
        return adapter;
    }

    /**
     * 获取RecyclerView
     *
     * @return RecyclerView
     */
    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * 设置数据源
     *
     * @param data 数据列表
     */
    public void setData(List<DataType> data) {
        adapter.update(data);
    }

    /**
     * 绑定列表项视图和数据
     *
     * @param itemView 列表项视图
     * @param position 列表项数据位置
     * @param item     列表项数据
     */
    protected abstract void bindItem(View itemView, int position, DataType item);

    /**
     * 设置列表项点击回调
     *
     * @param listener 回调
     */
    public void setItemClickListener(ESRecyclerView.ItemClickListener<DataType> listener) {
        adapter.setItemClickListener(listener);
    }
}
