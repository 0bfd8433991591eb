/*
 * Wraps one page or list item: a root view built from the owning ESFrame's context, plus the data
 * last passed to loadContent. Subclasses bind that data in their loadContent overrides,
 * reloadContent passes the stored item in again, and click listeners are registered through the
 * frame. ESPageControlFrame creates cells through the ESCell(ESFrame) constructor, sets position
 * on each one, and calls destroy when a page is dropped.
 */
package com.obvito.lib.ui.cell;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.obvito.lib.common.connection.ESConnectionPool;
import com.obvito.lib.ui.activity.ESFrameActivity;
import com.obvito.lib.ui.frame.ESFrame;

/**
 * 列表或PageControl项的封装，通过loadContent加载内容
 * 在PageControl中使用的子类应该实现构造函数 ESCell(ESFrame frame)
 *
 * @param <T> 包含数据类型
 */
@Deprecated
public class ESCell<T> {

    // 自身的group/position
    public int group = -1, position = -1;

    public ESConnectionPool connectionPool;
    private ESFrame frame;
    private View rootView;
    private T itemData;

    public ESCell(ESFrame frame) {
        // The default root is an empty FrameLayout, so a plain ESCell shows nothing.
        this(frame, new FrameLayout(frame.getContext()));
    }

    protected ESCell(ESFrame frame, int layoutId) {
        // The layout is inflated with no parent, so its root layout params are not applied until
        // it is added to a container.
        this(frame, LayoutInflater.from(frame.getContext()).inflate(layoutId, null));
    }

    protected ESCell(ESFrame frame, View view) {
        this.frame = frame;
        this.rootView = view;
    }

    public void clean() {

    }

    public void destroy() {
        // Cleanup belongs in clean; destroy only forwards the call to it.
        clean();
    }

    @SuppressWarnings("unchecked")
    public <E extends View> E findViewById(int id) {
        return (E) getRootView().findViewById(id);
    }

    @SuppressWarnings("unchecked")
    public <E extends View> E findViewById(View root, int id) {
        return (E) root.findViewById(id);
    }

    public ESFrameActivity getActivity() {
        // The cast throws ClassCastException when the root view's context is not an
        // ESFrameActivity.
        return (ESFrameActivity) rootView.getContext();
    }

    public Context getContext() {
        return rootView.getContext();
    }

    public ESFrame getFrame() {
        return frame;
    }

    public T getItemData() {
        return itemData;
    }

    public View getRootView() {
        return rootView;
    }

    /**
     * 载入行数据并显示在视图上
     */
    public void loadContent(T itemData) {
        // An override that does not call super leaves getItemData and reloadContent working with
        // the old item.
        this.itemData = itemData;
    }

    /**
     * 重新加载当前数据
     */
    public void reloadContent() {
        loadContent(itemData);
    }

    public void setOnClickListener(int viewId, View.OnClickListener listener) {
        getFrame().setOnClickListener(getRootView().findViewById(viewId), listener);
    }

    public void setOnClickListener(View view, View.OnClickListener listener) {
        getFrame().setOnClickListener(view, listener);
    }

}
