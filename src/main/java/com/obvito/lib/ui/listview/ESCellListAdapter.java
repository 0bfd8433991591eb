/*
 * Holds items per group, plus custom rows (ESFrame views attached before or after an item
 * position), and maps list child positions to either an item or a custom row. The groups list runs
 * parallel to the superclass's group views, so the overrides that add or remove groups change both
 * in step. Item rows are drawn by bindCell, which reuses one ESCell per cell class inside each
 * reused FrameLayout and records each holder in cellHolders for later lookup by getCell. Every
 * change to items, custom rows or ordering calls notifyDataSetChanged so the attached Android
 * adapter refreshes.
 */
package com.obvito.lib.ui.listview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.obvito.lib.common.connection.ESConnectionPool;
import com.obvito.lib.ui.cell.ESCell;
import com.obvito.lib.ui.frame.ESFrame;
import com.obvito.lib.utils.ESUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ListView Cell 的数据适配器
 */
@Deprecated
@SuppressWarnings({"unused", "unchecked", "RedundantSuppression"})
public abstract class ESCellListAdapter<T> extends ESListAdapter {

    // Given to each cell when it is first created; cells created earlier keep the pool they
    // already had.
    protected ESConnectionPool connectionPool;
    // False while the constructor's placeholder GroupNode is still in place; the first addGroup or
    // insertGroup clears that placeholder.
    private boolean groupNodesReplaced = false;
    protected final ESFrame frame;

    // The returned class needs a public constructor taking an ESFrame; otherwise bindCell falls
    // back to a plain ESCell.
    protected abstract Class<? extends ESCell> getCellClass(int group, int position);

    public ESCellListAdapter(ESFrame frame) {
        this.frame = frame;
        // Mirrors the null placeholder view that ESListAdapter's constructor adds, so groups and
        // groupViews both start with one entry.
        this.groups.add(new GroupNode());
    }

    // Hook called after an item has been put into a group's list.
    protected void onItemAdded(T item) {

    }

    // Hook called after an item leaves a list; in clear it runs for each item before the list is
    // emptied.
    protected void onItemRemoved(T item) {

    }

    public void setConnectionPool(ESConnectionPool pool) {
        this.connectionPool = pool;
    }

    @Override
    protected int getChildCount(int group) {
        // Custom rows count only when their position is below the item count, whatever their
        // isAfter flag. Example: 3 items with rows at positions 0 and 5 gives 3 + 1 = 4.
        int itemCount = groups.get(group).items.size();
        int customRowCount = 0;
        for (CustomNode node : groups.get(group).customNodes) {
            if (node.position + 1 <= itemCount) {
                customRowCount++;
            }
        }
        return itemCount + customRowCount;
    }

    /**
     * Maps a child position to an item position; a negative result -n-1 refers to the n-th custom row.
     */
    protected int getDataPosition(int group, int childPosition) {
        // Nodes are walked in list order, which insertCustomRow keeps sorted by position. A node's
        // slot is its position if isAfter, else position + 1. Each slot before the current value
        // shifts childPosition down by one. Example: one node (position 1, isAfter false) has slot
        // 2. Child 3 maps to item 2, and child 2 returns -1, which is custom row 0.
        ArrayList<CustomNode> customNodes = groups.get(group).customNodes;
        for (int i = 0; i < customNodes.size(); i++) {
            CustomNode node = customNodes.get(i);
            int pos = node.isAfter ? node.position : node.position + 1;
            if (pos < childPosition) {
                childPosition--;
            } else if (pos == childPosition) {
                return -i - 1;
            }
        }
        return childPosition;
    }

    public void addAll(int group, Collection<? extends T> data) {
        // All items are appended before any hook runs, and only one notice is sent.
        this.groups.get(group).items.addAll(data);
        for (T item : data) {
            onItemAdded(item);
        }
        notifyDataSetChanged();
    }

    public void add(int group, T item) {
        this.groups.get(group).items.add(item);
        onItemAdded(item);
        notifyDataSetChanged();
    }

    public void insert(int group, int index, T item) {
        // ArrayList throws if index is outside 0..size.
        this.groups.get(group).items.add(index, item);
        onItemAdded(item);
        notifyDataSetChanged();
    }

    public void setItem(int group, int index, T item) {
        // Neither hook runs for the replaced item or for the new one.
        this.groups.get(group).items.set(index, item);
        notifyDataSetChanged();
    }

    public boolean remove(int group, T item) {
        // Removes only the first element equal to item; the hook and notice run only if one was
        // found.
        if (this.groups.get(group).items.remove(item)) {
            onItemRemoved(item);
            notifyDataSetChanged();
            return true;
        }
        return false;
    }

    public T remove(int group, int index) {
        ArrayList<T> items = this.groups.get(group).items;
        // An out-of-range index gives null instead of throwing, which callers cannot tell apart
        // from a stored null.
        if (index < 0 || index >= items.size()) {
            return null;
        }
        T removedItem = items.remove(index);
        onItemRemoved(removedItem);
        notifyDataSetChanged();
        return removedItem;
    }

    public boolean isEmpty(int group) {
        return this.groups.get(group).items.isEmpty();
    }

    // Checks items only; custom rows do not make the adapter non-empty.
    public boolean isEmpty() {
        for (int i = 0; i < this.getGroupCount(); i++) {
            if (!this.groups.get(i).items.isEmpty()) return false;
        }
        return true;
    }

    public void clear(int group) {
        ArrayList<T> items = this.groups.get(group).items;
        // Hooks see each item while it is still in the list, then the whole list is emptied.
        for (T item : items) {
            onItemRemoved(item);
        }
        items.clear();
        notifyDataSetChanged();
    }

    public void clear() {
        // Sends one notice per group.
        for (int i = 0; i < getGroupCount(); i++) {
            clear(i);
        }
    }

    public T getItem(int group, int position) {
        // Both indexes are range-checked, so bad input yields null.
        if (group < 0 || group >= this.groups.size()) return null;
        ArrayList<T> items = this.groups.get(group).items;
        if (position < 0 || position >= items.size()) return null;
        return items.get(position);
    }

    public int getItemCount(int group) {
        // Unlike getItem, there is no range check; a bad group index throws.
        return this.groups.get(group).items.size();
    }

    public List<T> getItems(int group) {
        if (group < 0 || group >= this.groups.size()) return new ArrayList<>();
        // Returns the group's own backing list, so edits made through it skip the hooks and
        // notifyDataSetChanged.
        return this.groups.get(group).items;
    }

    public ESCell getCell(int group, int cellPosition) {
        // Searches from the end, where the most recently bound holder sits, so the latest binding
        // for that item position wins.
        for (int i = cellHolders.size() - 1; i >= 0; i--) {
            CellHolder holder = cellHolders.get(i);
            if (holder.group == group && holder.position == cellPosition) {
                return holder.currentCell;
            }
        }
        return null;
    }

    public int getMaxCellPosition(int group) {
        // Gives -1 when no holder is bound to the group.
        int max = -1;
        for (CellHolder holder : cellHolders) {
            if (holder.group == group) {
                max = Math.max(max, holder.position);
            }
        }
        return max;
    }

    @Override
    public void setGroupView(int groupPosition, View view) {
        // A group given a view is kept by the first addGroup or insertGroup, as in ESListAdapter.
        groupNodesReplaced = true;
        super.setGroupView(groupPosition, view);
    }

    @Override
    public void addGroup(View groupView) {
        // The placeholder node is dropped and the new node is added before the super call. This
        // way the superclass's expand and notify already see a matching GroupNode.
        if (!groupNodesReplaced) {
            groupNodesReplaced = true;
            this.groups.clear();
        }
        this.groups.add(new GroupNode());
        super.addGroup(groupView);
    }

    @Override
    public void insertGroup(int index, View groupView) {
        // Same placeholder handling as addGroup, with the node placed at index to stay parallel
        // with the group views.
        if (!groupNodesReplaced) {
            groupNodesReplaced = true;
            this.groups.clear();
        }
        this.groups.add(index, new GroupNode());
        super.insertGroup(index, groupView);
    }

    @Override
    public void removeAllGroup() {
        // groupNodesReplaced stays true, so a later addGroup does not clear the groups again.
        this.groups.clear();
        super.removeAllGroup();
    }

    @Override
    public void removeGroup(int index) {
        this.groups.remove(index);
        super.removeGroup(index);
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // A negative result means this child is a custom row rather than an item.
        int pos = getDataPosition(groupPosition, childPosition);
        ViewGroup wrapLayout;
        ChildViewHolder holder;
        // A recycled view is taken to be a wrapper made below, carrying a ChildViewHolder tag.
        if (convertView != null) {
            wrapLayout = (ViewGroup) convertView;
            holder = (ChildViewHolder) wrapLayout.getTag();
        } else {
            wrapLayout = new FrameLayout(frame.getContext());
            holder = new ChildViewHolder();
            wrapLayout.setTag(holder);
        }
        // The wrapper is emptied so it shows only this row's content, whether a custom row or a
        // cell layout.
        wrapLayout.removeAllViews();
        if (pos < 0) {
            // -pos - 1 recovers the node index: pos -1 is node 0, pos -2 is node 1.
            CustomNode customNode = this.groups.get(groupPosition).customNodes.get(-pos - 1);
            View root = customNode.frame.getRootView();
            // A view can have only one parent, so the custom row is detached from whichever
            // wrapper showed it before.
            if (root.getParent() != null && root.getParent() != wrapLayout) {
                ((ViewGroup) root.getParent()).removeView(root);
            }
            holder.view = root;
            // The row takes the full width and the height of its content.
            wrapLayout.addView(root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            // The holder's cell layout is passed back in so its cached cells are reused; bindCell
            // creates one when it is null.
            holder.layout = this.bindCell(groupPosition, pos, holder.layout);
            wrapLayout.addView(holder.layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        return wrapLayout;
    }

    // Reuses or creates the FrameLayout for one item row. It ensures the layout has a cell of the
    // class chosen for this row and shows only that cell.
    protected FrameLayout bindCell(int group, int cellPosition, FrameLayout layout) {
        if (layout == null) {
            layout = new FrameLayout(frame.getContext());
        }
        CellHolder cellHolder = (CellHolder) layout.getTag();
        if (cellHolder == null) {
            cellHolder = new CellHolder();
            layout.setTag(cellHolder);
        }
        // Keeps cellHolders ordered by last bind, most recent at the end.
        cellHolders.remove(cellHolder);
        cellHolders.add(cellHolder);
        cellHolder.group = group;
        cellHolder.position = cellPosition;
        // Cells are cached per class in each holder, so a layout that has shown several row types
        // keeps one instance of each.
        Class<? extends ESCell> cellClass = getCellClass(group, cellPosition);
        ESCell cell = cellHolder.cells.get(cellClass);
        if (cell == null) {
            try {
                cell = cellClass.getConstructor(ESFrame.class).newInstance(frame);
            } catch (Exception e) {
                // Creation failure is reported through debugAssert and replaced by a plain ESCell
                // so the row still renders.
                ESUtils.debugAssert("Can't create constructor " + cellClass.toString() + "(ESFrame frame) " + e.getCause());
                cell = new ESCell<>(frame);
            }
            cell.connectionPool = connectionPool;
            // Every created cell's root stays in the layout; cells not in use are hidden, not
            // removed.
            layout.addView(cell.getRootView());
            cellHolder.cells.put(cellClass, cell);
        }
        cell.group = group;
        cell.position = cellPosition;

        // The previous content is cleaned even when the same cell is about to be reloaded.
        if (cellHolder.currentCell != null) {
            cellHolder.currentCell.clean();
        }
        // On a class switch the old cell's root is hidden and the new one shown, so only one cell
        // is visible per layout.
        if (cellHolder.currentCell != cell) {
            if (cellHolder.currentCell != null) {
                cellHolder.currentCell.getRootView().setVisibility(View.GONE);
            }
            cellHolder.currentCell = cell;
            cellHolder.currentCell.getRootView().setVisibility(View.VISIBLE);
        }
        // getItem returns null for an out-of-range position, so a cell may be loaded with null.
        cell.loadContent(getItem(group, cellPosition));
        return layout;
    }

    public void loadContent(int groupPosition, int childPosition) {
        // Refreshes only when a bound cell exists; position is an item position, not a child
        // position.
        ESCell cell = getCell(groupPosition, childPosition);
        if (cell == null) return;
        cell.loadContent(getItem(groupPosition, childPosition));
    }

    public boolean hasCustomRow(int group, int position, boolean isAfter) {
        // A group index past the end gives false; a negative one throws.
        if (this.groups.size() <= group) return false;
        ArrayList<CustomNode> customNodes = this.groups.get(group).customNodes;
        for (CustomNode node : customNodes) {
            if (node.position == position && node.isAfter == isAfter) {
                return true;
            }
        }
        return false;
    }

    // Keeps nodes sorted by position. A new isAfter node goes before the first non-after node at
    // the same position. Otherwise it goes before the first larger position or at the end.
    // Example: with [(2, false)], inserting (2, true) gives [(2, true), (2, false)], while
    // inserting (2, false) appends it.
    public void insertCustomRow(int group, int position, ESFrame frame, boolean isAfter) {
        CustomNode newNode = new CustomNode(frame, position, isAfter);
        ArrayList<CustomNode> customNodes = this.groups.get(group).customNodes;
        for (CustomNode node : customNodes) {
            if (newNode.isAfter && node.position == newNode.position && !node.isAfter) {
                customNodes.add(customNodes.indexOf(node), newNode);
                this.notifyDataSetChanged();
                return;
            }
            if (node.position > newNode.position) {
                customNodes.add(customNodes.indexOf(node), newNode);
                this.notifyDataSetChanged();
                return;
            }
        }
        customNodes.add(newNode);
        this.notifyDataSetChanged();
    }

    public void deleteCustomRow(int group, int position, boolean isAfter) {
        if (this.groups.size() <= group) return;
        ArrayList<CustomNode> customNodes = this.groups.get(group).customNodes;
        boolean rowFound = false;
        // Walks backward so removals do not skip entries; every matching node is removed, and a
        // notice is sent only if one was.
        for (int i = customNodes.size() - 1; i >= 0; i--) {
            CustomNode node = customNodes.get(i);
            if (node.position != position || node.isAfter != isAfter) continue;
            customNodes.remove(i);
            rowFound = true;
        }
        if (rowFound) {
            this.notifyDataSetChanged();
        }
    }

    public void sort(Comparator<? super T> comparator) {
        for (int i = 0; i < groups.size(); i++) {
            // Collections.sort is stable; custom rows keep their positions and do not follow the
            // items they sat beside.
            Collections.sort(this.groups.get(i).items, comparator);
        }
        this.notifyDataSetChanged();
    }

    public void sort(int group, Comparator<? super T> comparator) {
        ArrayList<T> items = this.groups.get(group).items;
        Collections.sort(items, comparator);
        this.notifyDataSetChanged();
    }

    // Folds a group's items into one value. Example: defaultValue 0 with an action returning val +
    // 1 counts the items.
    public <R> R each(int group, R defaultValue, EachRunnable<R, T> action) {
        R val = defaultValue;
        ArrayList<T> items = this.groups.get(group).items;
        for (T item : items) {
            val = action.doEach(item, val);
        }
        return val;
    }

    public void destroy() {
        // clear fires onItemRemoved for every item, then every cell cached in any holder is
        // destroyed. cellHolders itself is left as it is.
        clear();
        for (CellHolder holder : cellHolders) {
            for (Map.Entry<Class<? extends ESCell>, ESCell> entry : holder.cells.entrySet()) {
                entry.getValue().destroy();
            }
        }
    }

    // A custom row: the ESFrame to show, the item position it is tied to, and whether it counts as
    // after that position.
    protected class CustomNode {
        public CustomNode(ESFrame frame, int position, boolean isAfter) {
            this.frame = frame;
            this.position = position;
            this.isAfter = isAfter;
        }

        ESFrame frame;
        int position;
        boolean isAfter;
    }

    // One group's state: its items and its custom rows kept sorted by position.
    protected class GroupNode {
        ArrayList<T> items = new ArrayList<>();
        ArrayList<CustomNode> customNodes = new ArrayList<>();
    }

    // Tag of each row wrapper: view is the last custom-row content and layout the cell layout.
    // They are kept apart so a wrapper that shows a custom row still keeps its cell layout for
    // reuse.
    private static class ChildViewHolder {
        View view;
        FrameLayout layout;
    }

    // Tag of each cell layout; group and position stay -1 until the first bind.
    protected static class CellHolder {
        final HashMap<Class<? extends ESCell>, ESCell> cells = new HashMap<>();
        ESCell currentCell;
        int group = -1;
        int position = -1;
    }

    // Ordered by last bind, most recent at the end; in this class entries are only moved to the
    // end, never dropped.
    private final ArrayList<CellHolder> cellHolders = new ArrayList<>();
    protected final ArrayList<GroupNode> groups = new ArrayList<>();

    // Reducer used by each: takes an item and the running value and returns the next value.
    public interface EachRunnable<R, T> {
        R doEach(T item, R val);
    }

}
