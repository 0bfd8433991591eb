package com.obvito.lib.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A row view of {@link ESRecyclerViewAdapter}. It inflates its layout into itself and shows one
 * data item through {@link #bind(int, Object)}.
 *
 * @param <T> 数据类型
 */
public abstract class ESRecyclerItemView<T> extends FrameLayout {

    public ESRecyclerItemView(Context context, int layoutResId) {
        super(context);
        View content = LayoutInflater.from(context).inflate(layoutResId, this, false);
        addView(content);
        // The row takes the size the layout's root asks for, so a match_parent row fills the list
        // width and a wrap_content cell of a horizontal list keeps its own width.
        ViewGroup.LayoutParams lp = content.getLayoutParams();
        setLayoutParams(new RecyclerView.LayoutParams(lp.width, lp.height));
    }

    /**
     * 显示数据
     *
     * @param position 位置
     * @param item     数据
     */
    protected abstract void bind(int position, T item);
}
