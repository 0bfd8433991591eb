/*
 * Presents group 0 of an ESCellListAdapter as a plain Android BaseAdapter, forwarding count, item
 * and view calls to it. The constructor registers itself as the cell adapter's baseAdapter, so the
 * cell adapter's change notices reach this adapter.
 */
package com.obvito.lib.ui.listview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

@Deprecated
public class ESBaseAdapter extends BaseAdapter {

    private ESCellListAdapter<?> cellAdapter;

    public ESBaseAdapter(ESCellListAdapter<?> cellAdapter) {
        this.cellAdapter = cellAdapter;
        cellAdapter.baseAdapter = this;
    }

    @Override
    public int getCount() {
        return this.cellAdapter.getItemCount(0);
    }

    @Override
    public Object getItem(int position) {
        return this.cellAdapter.getItem(0, position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return this.cellAdapter.getChildView(0, position, false, convertView, parent);
    }

}
