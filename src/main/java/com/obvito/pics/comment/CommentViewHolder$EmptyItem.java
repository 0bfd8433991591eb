package com.obvito.pics.comment;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.bstoneinfo.pics.R;
import com.obvito.lib.utils.ESUtils;
import com.obvito.lib.view.ESRecyclerView;

/**
 * 空评论的ViewHolder
 */
public class CommentViewHolder$EmptyItem extends ESRecyclerView.ViewHolder<CommentData.EmptyItem> {
    // 构造函数，传入父布局
    public CommentViewHolder$EmptyItem(@NonNull ViewGroup parentView) {
        super(parentView, R.layout.comment_empty_item); // 引用空评论布局
    }

    // 处理空项点击事件
    private void onItemClick(View v) {
        onEmptyClick(); // 调用空点击逻辑
    }

    /**
     * Tapping anywhere on the empty row calls onEmptyClick, which does nothing here; a subclass
     * overrides it to react. The item data is not used.
     */
    @Override
    protected void bindData(int position, CommentData.EmptyItem item) {
        // 设置空项点击监听器
        ESUtils.setOnClickListener(itemView, this::onItemClick);
    }

    // 空点击逻辑（可由子类重写）
    protected void onEmptyClick() {
        
    }
}
