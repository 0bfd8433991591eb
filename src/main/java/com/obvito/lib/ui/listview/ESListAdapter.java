/*
 * Base for the list adapters. It keeps one optional header view per group and forwards change
 * notices to whichever Android adapter is attached, the expandable one first. It starts with one
 * null placeholder group, which the first addGroup or insertGroup discards unless setGroupView has
 * already claimed it. Subclasses supply the child count and the child views.
 */
package com.obvito.lib.ui.listview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.FrameLayout;

import java.util.ArrayList;

@Deprecated
@SuppressWarnings({"unused", "RedundantSuppression"})
public abstract class ESListAdapter {

    // Set by setGroupView or the first addGroup or insertGroup; afterwards adding a group no
    // longer clears the list.
    private boolean groupsReplaced = false;
    private final ArrayList<View> groupViews = new ArrayList<>();
    ESListView listView;
    BaseAdapter baseAdapter;
    BaseExpandableListAdapter expandableAdapter;

    protected abstract int getChildCount(int groupPosition);

    protected abstract View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

    protected View createGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // A null entry is replaced by a new empty FrameLayout on each call, without storing it.
        View groupView = groupViews.get(groupPosition);
        if (groupView == null) {
            groupView = new FrameLayout(parent.getContext());
        }
        return groupView;
    }

    public ESListAdapter() {
        // Placeholder so a single-group adapter works before any group is added.
        groupViews.add(null);
    }

    public int getGroupCount() {
        return this.groupViews.size();
    }

    public void setGroupView(int groupPosition, View view) {
        this.groupViews.set(groupPosition, view);
        groupsReplaced = true;
        this.notifyDataSetChanged();
    }

    public View getGroupView(int groupPosition) {
        return this.groupViews.get(groupPosition);
    }

    public void removeAllGroup() {
        this.groupViews.clear();
        this.notifyDataSetChanged();
    }

    public void removeGroup(int index) {
        this.groupViews.remove(index);
        this.notifyDataSetChanged();
    }

    public void addGroup(View groupView) {
        if (!groupsReplaced) {
            groupsReplaced = true;
            this.groupViews.clear();
        }
        this.groupViews.add(groupView);
        // A newly added group is expanded at once in the attached ESListView.
        if (this.listView != null) this.listView.expandGroup(this.groupViews.size() - 1);
        this.notifyDataSetChanged();
    }

    public void insertGroup(int index, View groupView) {
        if (!groupsReplaced) {
            groupsReplaced = true;
            this.groupViews.clear();
        }
        this.groupViews.add(index, groupView);
        if (this.listView != null) this.listView.expandGroup(index);
        this.notifyDataSetChanged();
    }

    public void notifyDataSetChanged() {
        // If neither adapter is attached, the notice is dropped.
        if (this.expandableAdapter != null) {
            this.expandableAdapter.notifyDataSetChanged();
        } else if (this.baseAdapter != null) {
            this.baseAdapter.notifyDataSetChanged();
        }
    }

    public void notifyDataSetInvalidated() {
        if (this.expandableAdapter != null) {
            this.expandableAdapter.notifyDataSetInvalidated();
        } else if (this.baseAdapter != null) {
            this.baseAdapter.notifyDataSetInvalidated();
        }
    }

}
