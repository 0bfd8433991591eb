package com.obvito.pics.comment;

import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.bstoneinfo.pics.R;
import com.obvito.lib.view.ESRecyclerView;

/**
 * 间隙项的ViewHolder，用于评论分隔
 */
public class CommentViewHolder$GapItem extends ESRecyclerView.ViewHolder<CommentData.GapItem> {
    // 构造函数，传入父布局
    public CommentViewHolder$GapItem(@NonNull ViewGroup parentView) {
        super(parentView, R.layout.comment_gap_item); // 引用间隙项布局
    }

    /**
     * A gap row carries no data, so binding leaves the inflated layout as it is.
     */
    @Override
    protected void bindData(int index, CommentData.GapItem gapItem) {
        // 无绑定逻辑，仅显示分隔样式
    }
}
