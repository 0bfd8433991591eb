/*
 * Lays out a fixed set of cells as a grid inside a RelativeLayout, placing each one with absolute
 * margins rather than an adapter. setData replaces the data, destroys the old cells, then asks the
 * subclass for each item's size and cell and places it at a running left/top offset. After each
 * full row the top moves down by that row's tallest item plus the vertical gap. Gaps are given in
 * dp and converted once in the constructor, and the bottom padding equals the vertical gap.
 */
package com.obvito.lib.ui.frame;

import android.content.Context;
import android.graphics.Color;
import android.widget.RelativeLayout;

import com.obvito.lib.ui.cell.ESCell;
import com.obvito.lib.ui.listview.ESCellGridAdapter;
import com.obvito.lib.utils.ESUtils;

import java.util.ArrayList;
import java.util.List;

public abstract class ESCardFrame<T> extends ESFrame {
    protected final int columns;
    protected final int horizontalGap;
    protected final int verticalGap;

    private final List<T> data = new ArrayList<>();
    /**
     * Kept in step with data by index, and may hold nulls where createCell returned none; destroy
     * and reloadContent skip those.
     */
    private final List<ESCell<T>> cells = new ArrayList<>();

    public ESCardFrame(Context context, int columns, int horizontalGap,
                       int verticalGap) {
        this(new RelativeLayout(context),columns,horizontalGap,verticalGap);
    }

    public ESCardFrame(RelativeLayout root, int columns, int horizontalGap,
                       int verticalGap) {
        super(root);
        this.columns = columns;
        this.horizontalGap = ESUtils.dip2px(horizontalGap);
        this.verticalGap = ESUtils.dip2px(verticalGap);
        getRootView().setBackgroundColor(Color.WHITE);
        getRootView().setPadding(0,0,0, this.verticalGap);
    }

    @Override
    public void destroy() {
        for (ESCell<T> cell : cells) {
            if (cell != null) {
                cell.destroy();
            }
        }
        super.destroy();
    }

    public T getData(int index) {
        // Any index outside the data returns null instead of throwing.
        return index >= 0 && index < data.size() ? data.get(index) : null;
    }

    public void reloadContent() {
        for (ESCell<T> cell : cells) {
            if (cell != null) {
                cell.reloadContent();
            }
        }
    }

    protected abstract ESCellGridAdapter.ItemSize getItemSize(int index);

    protected abstract ESCell<T> createCell(int index);

    public void setData(List<? extends T> newData) {
        data.clear();
        if (newData != null) {
            data.addAll(newData);
        }
        getRootView().removeAllViews();
        for (ESCell<T> cell : cells) {
            if (cell != null) {
                cell.destroy();
            }
        }
        cells.clear();

        // Example with 2 columns, gaps of 10px, 100px-wide items of heights 80, 120 and 90: item 0
        // sits at (10,10), item 1 at (120,10), then the row ends and item 2 sits at (10,140).
        int left = horizontalGap;
        int top = verticalGap;
        int maxHeight = 0;

        for (int i = 0; i < data.size(); i++) {
            // columns must be positive; zero throws ArithmeticException here.
            int col = i % columns;

            ESCellGridAdapter.ItemSize size = getItemSize(i);
            int height = size.height;
            if (maxHeight < height) {
                maxHeight = height;
            }

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(size.width, size.height);
            params.setMargins(left, top, 0, 0);
            ESCell<T> cell = createCell(i);
            cells.add(cell);

            // A null cell adds no view and moves neither offset, so the next item takes its spot,
            // while row wrapping still follows the item index.
            if (cell != null) {
                getRootView().addView(cell.getRootView(), params);
                if (col < columns - 1) {
                    left += size.width + horizontalGap;
                } else {
                    // End of row: wrap to the next line
                    left = horizontalGap;
                    top += maxHeight + verticalGap;
                    maxHeight = 0;
                }
                // All cells share group 0 and use their data index as position.
                cell.group = 0;
                cell.position = i;
                cell.loadContent(data.get(i));
            }
        }
    }
}
