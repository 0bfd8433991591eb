package com.obvito.pics.comment;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.bstoneinfo.pics.R;
import com.obvito.lib.utils.ESUtils;
import com.obvito.lib.view.ESRecyclerView;

/**
 * 加载更多的ViewHolder，用于显示加载状态和重试
 */
public class CommentViewHolder$LoadMoreItem extends ESRecyclerView.ViewHolder<CommentData.LoadMoreItem> {
    // 加载中视图
    private View loadingView;
    // 加载失败视图
    private View failedView;

    // 构造函数，传入父布局
    public CommentViewHolder$LoadMoreItem(@NonNull ViewGroup parentView) {
        super(parentView, R.layout.loadmore);
        loadingView = findViewById(R.id.loadmore_loading);
        failedView = findViewById(R.id.loadmore_failed);
    }

    // 处理重试点击事件
    private void onRetryClick(CommentData.LoadMoreItem item, View v) {
        // Retry goes through showLoading, so the spinner shows again before onLoadMore is called
        // once more.
        showLoading(item); // 显示加载状态
    }

    // 显示加载状态
    private void showLoading(CommentData.LoadMoreItem item) {
        loadingView.setVisibility(View.VISIBLE); // 显示加载视图
        failedView.setVisibility(View.GONE); // 隐藏失败视图
        item.onLoadMore(); // 触发加载更多
    }

    @Override
    protected void bindData(int index, CommentData.LoadMoreItem item) {
        // FINISHED hides the whole row so no spinner or retry button stays at the end of the list.
        if (item.status == CommentData.LoadingMoreStatus.FINISHED) {
            itemView.setVisibility(View.GONE); // 加载完成，隐藏视图
        } else if (item.status == CommentData.LoadingMoreStatus.FAILED) {
            loadingView.setVisibility(View.GONE); // 隐藏加载视图
            failedView.setVisibility(View.VISIBLE); // 显示失败视图
            ESUtils.setOnClickListener(failedView, v -> onRetryClick(item, v)); // 设置重试点击监听器
        } else {
            // Any other status shows the spinner and starts a load at once, so binding this row is
            // what requests the next page.
            showLoading(item); // 默认显示加载状态
        }
    }
}
