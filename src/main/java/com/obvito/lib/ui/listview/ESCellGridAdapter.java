/*
 * Lays out each group's items as rows of columnCount cells, one grid row per list child.
 * getChildCount turns a group's item count into a row count. bindCell builds or reuses a row view
 * with one FrameLayout per column, binds each cell through the parent adapter's bindCell using the
 * item's flat index, and sizes it from the subclass's getCellSize.
 */
package com.obvito.lib.ui.listview;

import android.graphics.Color;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.obvito.lib.ui.frame.ESFrame;

import java.util.ArrayList;

/**
 * 宫格适配器 <br/>
 * 
 */
@Deprecated
public abstract class ESCellGridAdapter<T> extends ESCellListAdapter<T> {

	private final ArrayList<GridRowHolder> rowHolders = new ArrayList<ESCellGridAdapter.GridRowHolder>();

	/**
	 * Must be nonzero, since getChildCount divides by it.
	 */
	protected final int columnCount;
	protected final int verticalMargin;
	protected final int horizontalMargin;

	/**
	 * @param frame 宿主ESFrame
	 * @param columnCount 列数
	 */
	public ESCellGridAdapter(ESFrame frame, int columnCount, int horizontalMargin, int verticalMargin) {
		super(frame);
		this.columnCount = columnCount;
		this.horizontalMargin = horizontalMargin;
		this.verticalMargin = verticalMargin;
	}

	/**
	 * Called for every column of a row, including columns past the last item.
	 */
	protected abstract ItemSize getCellSize(int groupIndex, int chilidIndex);

	@Override
	protected int getChildCount(int groupIndex) {
		int itemCount = groups.get(groupIndex).items.size();
		// Rounds the row count up: 7 items in 3 columns gives 2 full rows plus a remainder of 1,
		// so 3 rows.
		int colCount = itemCount % columnCount;
		int rowCount = itemCount / columnCount;
		if (colCount != 0) {
			rowCount++;
		}
		// 处理自定义行
		int customRowCount = 0;
		for (CustomNode node : groups.get(groupIndex).customNodes) {
			// Only custom nodes whose position falls within the grid's rows add a row.
			if (node.position + 1 <= rowCount) {
				customRowCount++;
			}
		}
		return rowCount + customRowCount;
	}

	@Override
	protected FrameLayout bindCell(int groupIndex, int childIndex, FrameLayout convertView) {
		GridRowHolder holder;
		if (convertView != null) {
			// A reused row already carries its holder as a tag, with columnCount cells in place.
			holder = (GridRowHolder) convertView.getTag();
		} else {
			holder = new GridRowHolder();
			rowHolders.add(holder);
			convertView = new FrameLayout(frame.getContext());
			holder.rowLayout = new LinearLayout(convertView.getContext());
			holder.rowLayout.setBackgroundColor(Color.WHITE);
			holder.cells = new FrameLayout[columnCount];
			for (int j = 0; j < columnCount; j++) {
				holder.cells[j] = new FrameLayout(frame.getContext());
				holder.rowLayout.addView(holder.cells[j]);
			}
			convertView.addView(holder.rowLayout);
			convertView.setTag(holder);
		}
		for (int j = 0; j < columnCount; j++) {
			// Flat item index: in a 3-column grid, row 2, column 1 maps to item 7.
			int itemIndex = childIndex * columnCount + j;
			FrameLayout cell = holder.cells[j];
			if (itemIndex < this.groups.get(groupIndex).items.size()) {
				cell = super.bindCell(groupIndex, itemIndex, cell);
				cell.setVisibility(View.VISIBLE);
			} else {
				// INVISIBLE rather than GONE, so a short last row keeps its cell widths and
				// alignment.
				cell.setVisibility(View.INVISIBLE);
			}
			ItemSize itemSize = getCellSize(groupIndex, itemIndex);
			LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(itemSize.width, itemSize.height);
			// Only the first column gets a left margin and only the first row a top margin, so
			// adjacent cells are separated by a single margin.
			linearParams.setMargins(j == 0 ? horizontalMargin : 0, childIndex == 0 ? verticalMargin : 0,
					horizontalMargin, verticalMargin);
			cell.setLayoutParams(linearParams);
		}
		return convertView;
	}

	private static class GridRowHolder {
		LinearLayout rowLayout;
		FrameLayout[] cells;
	}

	public static class ItemSize {
		public int width;
		public int height;

		public ItemSize(int size) {
			width = height = size;
		}

		public ItemSize(int width, int height) {
			this.width = width;
			this.height = height;
		}
	}

}
