/*
 * Builds a grid frame of square cells whose adapter is created in onLoad, not in the constructor.
 * The subclass supplies only the cell class; each cell's side comes from the parent panel's
 * current width minus the gaps, divided among the columns.
 */
package com.obvito.lib.ui.frame;

import android.content.Context;
import android.graphics.Color;

import com.obvito.lib.ui.cell.ESCell;
import com.obvito.lib.ui.listview.ESCellGridAdapter;
import com.obvito.lib.utils.ESUtils;

/**
 * GridView的Frame
 */
public abstract class ESGridFrame<T> extends ESFrame {
    private final int gap;
    private final int columns;
    protected ESCellGridAdapter<T> adapter;

    /**
     * @param columns 显示列数
     * @param gap     dp,列间隙、行间隙
     */
    public ESGridFrame(Context context, int columns, int gap) {
        super(context);

        getRootView().setBackgroundColor(Color.WHITE);

        this.columns = columns;
        this.gap = gap;
    }

    @Override
    public void destroy() {
        // adapter exists only after onLoad, so calling destroy before loading throws
        // NullPointerException.
        adapter.destroy();

        super.destroy();
    }

    @Override
    protected void onLoad() {
        super.onLoad();
        final int g = ESUtils.dip2px(gap);
        adapter = new ESCellGridAdapter<T>(this, columns, g, g) {
            @Override
            protected Class<? extends ESCell> getCellClass(int group, int position) {
                return ESGridFrame.this.getCellClass(group, position);
            }

            @Override
            protected ESCellGridAdapter.ItemSize getCellSize(int group, int position) {
                // Example: width 1080px, g 20px, 3 columns gives (1080 - 80) / 3 = 333px, and
                // integer division drops the remainder.
                int size = (ESGridFrame.this.getParentPanel().getRootView().getWidth() - g * (ESGridFrame.this.columns + 1))
                        / ESGridFrame.this.columns;
                return new ESCellGridAdapter.ItemSize(size, size);
            }
        };
    }

    protected abstract Class<? extends ESCell> getCellClass(int group,
                                                            int position);
}
