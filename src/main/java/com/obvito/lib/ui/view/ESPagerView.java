package com.obvito.lib.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.obvito.lib.ui.cell.ESCell;
import com.obvito.lib.ui.cell.ESCellAdapter;

/**
 * ViewPager whose pages are ESCells made by an {@link ESCellAdapter}, a new cell for each page the
 * pager builds; the cells themselves are destroyed by the ESCellAdapter.
 */
public class ESPagerView extends ViewPager {

    private ESCellAdapter cellAdapter;
    /**
     * The cells of the pages the pager holds now, keyed by position.
     */
    private final SparseArray<ESCell> cells = new SparseArray<>();
    private final CellPagerAdapter pagerAdapter = new CellPagerAdapter();

    public ESPagerView(Context context) {
        super(context);
    }

    public ESPagerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(ESCellAdapter adapter) {
        cellAdapter = adapter;
        super.setAdapter(adapter == null ? null : pagerAdapter);
    }

    /**
     * @return the cell showing the page at this position, or null if the pager has not built it
     */
    public ESCell getCell(int position) {
        return cells.get(position);
    }

    public ESCell getCurrentCell() {
        return cells.get(getCurrentItem());
    }

    /**
     * Tells the pager that the adapter's data changed. Pages whose item is still the same keep
     * their cell; the others are rebuilt with the item now at their position.
     */
    public void notifyDataSetChanged() {
        if (getAdapter() != null) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Drops every page. Call it after the ESCellAdapter has destroyed its cells.
     */
    public void destory() {
        if (getAdapter() != null) {
            super.setAdapter(null);
        }
        cellAdapter = null;
        cells.clear();
    }

    private class CellPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return cellAdapter == null ? 0 : cellAdapter.getCount();
        }

        @SuppressWarnings("unchecked")
        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            ESCell cell = cellAdapter.createCell();
            cell.position = position;
            cells.put(position, cell);
            cell.loadContent(cellAdapter.getData(position));
            container.addView(cell.getRootView());
            return cell;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            ESCell cell = (ESCell) object;
            container.removeView(cell.getRootView());
            if (cells.get(position) == cell) {
                cells.remove(position);
            }
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            return view == ((ESCell) object).getRootView();
        }

        @Override
        public int getItemPosition(@NonNull Object object) {
            ESCell cell = (ESCell) object;
            int position = cell.position;
            if (position >= 0 && position < getCount() && cellAdapter.getData(position) == cell.getItemData()) {
                return POSITION_UNCHANGED;
            }
            return POSITION_NONE;
        }
    }
}
