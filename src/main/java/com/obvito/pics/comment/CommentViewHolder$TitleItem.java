package com.obvito.pics.comment;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.obvito.lib.R;
import com.obvito.lib.view.ESRecyclerView;

/**
 * 评论标题项的ViewHolder，显示评论标题和数量
 */
public class CommentViewHolder$TitleItem extends ESRecyclerView.ViewHolder<CommentData.TitleItem> {
    // 标题视图
    private final TextView titleView;

    // 构造函数，传入父布局
    public CommentViewHolder$TitleItem(@NonNull ViewGroup parentView) {
        // The layout comes from the app's R class, while tv_title comes from the library's R class
        // imported above.
        super(parentView, com.bstoneinfo.pics.R.layout.comment_title_item); // 引用评论标题布局
        titleView = (TextView) findViewById(R.id.tv_title); // 绑定标题视图
    }

    @Override
    protected void bindData(int index, CommentData.TitleItem titleItem) {
        // 设置标题文本，替换占位符为实际评论数量
        titleView.setText(titleItem.title.replace(
                "%d",
                String.valueOf(titleItem.count >= 0 ? titleItem.count : 0)
        ));
    }
}
