/*
 * Shows a RecyclerView (vertical by default) inside the panel root and, once load-more is enabled,
 * pages data into it. The load-more wrapper asks for a page, a new thread calls loadData, and the
 * result is posted back to the root view, where rows are appended or the footer switches to its
 * end or failed state. The adapter and RecyclerView are created once in the constructor and shared
 * by every load.
 */
package com.obvito.lib.panel;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvito.lib.appbase.R;
import com.obvito.lib.view.ESRecyclerView;
import com.github.nukc.LoadMoreWrapper.LoadMoreAdapter;
import com.github.nukc.LoadMoreWrapper.LoadMoreWrapper;

import java.util.List;

public class ESRecyclerPanel<DataType> extends ESPanel {
    protected final RecyclerView recyclerView;
    protected final ESRecyclerView.Adapter<DataType> adapter;
    private LoadMoreWrapper loadMoreWrapper;

    /**
     * 构造
     *
     * @param context 上下文
     */
    public ESRecyclerPanel(Context context) {
        this(context, new LinearLayoutManager(context, RecyclerView.VERTICAL, false));
    }

    /**
     * 构造
     *
     * @param context       上下文
     * @param layoutManager RecyclerView布局管理器
     */
    public ESRecyclerPanel(Context context, RecyclerView.LayoutManager layoutManager) {
        super(context);
        recyclerView = new RecyclerView(context);
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        getRootView().addView(recyclerView);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ESRecyclerView.Adapter<>();
        recyclerView.setAdapter(adapter);
    }

    /**
     * Subclasses override this; it runs on a background thread for each page request, so it must
     * not touch views, and a successful result needs a non-null dataList.
     */
    protected Result<DataType> loadData() {
        return null;
    }

    private void startLoad(LoadMoreAdapter.Enabled loadMore) {
        new Thread(() -> loadInBackground(loadMore)).start();
    }

    /**
     * Example: a successful result with 20 items and isDataEnd false appends 20 rows and leaves
     * load-more on; with isDataEnd true it also turns load-more off, so no further page is
     * requested; a failed result only flags the footer as failed.
     */
    private void onLoadFinished(Result<DataType> result, LoadMoreAdapter.Enabled loadMore) {
        if (result.isSuccess) {
            if (result.dataList.size() > 0) {
                getAdapter().append(result.dataList);
            }
            if (result.isDataEnd) {
                loadMore.setLoadMoreEnabled(false);
                adapter.notifyDataSetChanged();
            }
        } else {
            loadMore.setLoadFailed(true);
        }
    }

    private void loadInBackground(LoadMoreAdapter.Enabled loadMore) {
        Result<DataType> result = loadData();
        // Posting through the root view hands the result back to the view's thread, where the
        // adapter and footer are changed.
        getRootView().post(() -> onLoadFinished(result, loadMore));
    }

    /**
     * 启用自动加载更多（滚动到底部自动加载下一页）
     */
    public void enableLoadmore() {
        // Repeated calls return here, so the adapter is wrapped and attached only once.
        if (loadMoreWrapper != null) return;

        loadMoreWrapper = LoadMoreWrapper.with(adapter);
        loadMoreWrapper.setShowNoMoreEnabled(false);
        loadMoreWrapper.setFooterView(R.layout.recyclerview_loadmore);
        loadMoreWrapper.setLoadFailedView(R.layout.recyclerview_failed);
        loadMoreWrapper.setListener(loadMore -> startLoad(loadMore));
        loadMoreWrapper.into(recyclerView);
    }

    /**
     * 获取内部数据适配器
     *
     * @return 适配器
     */
    public ESRecyclerView.Adapter<DataType> getAdapter() {
        return adapter;
    }

    public int getItemCount() {
        return adapter.getItemCount();
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    /**
     * 设置列表项点击回调
     *
     * @param listener 回调
     */
    public void setItemClickListener(ESRecyclerView.ItemClickListener<DataType> listener) {
        adapter.setItemClickListener(listener);
    }

    public static class Result<ResultT> {
        public boolean isSuccess = false;
        /**
         * With these defaults an untouched result counts as a failure that also ends the data.
         */
        public boolean isDataEnd = true;
        public List<ResultT> dataList;
    }
}
