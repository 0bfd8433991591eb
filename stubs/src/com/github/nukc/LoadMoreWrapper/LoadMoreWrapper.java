// Small working replacement for LoadMoreWrapper by nukc (com.github.nukc; was on JCenter, not served): only the members this app calls.
package com.github.nukc.LoadMoreWrapper;

import androidx.recyclerview.widget.RecyclerView;

/** Builder that wraps an adapter in a LoadMoreAdapter and puts it into a RecyclerView. */
public class LoadMoreWrapper {
    private final LoadMoreAdapter mLoadMoreAdapter;

    private LoadMoreWrapper(RecyclerView.Adapter adapter) {
        mLoadMoreAdapter = new LoadMoreAdapter(adapter);
    }

    public static LoadMoreWrapper with(RecyclerView.Adapter adapter) {
        return new LoadMoreWrapper(adapter);
    }

    public LoadMoreWrapper setFooterView(int layoutRes) {
        mLoadMoreAdapter.setFooterView(layoutRes);
        return this;
    }

    public LoadMoreWrapper setLoadFailedView(int layoutRes) {
        mLoadMoreAdapter.setLoadFailedView(layoutRes);
        return this;
    }

    /** Whether a (blank) row stays at the end once there is nothing more to load. */
    public LoadMoreWrapper setShowNoMoreEnabled(boolean enabled) {
        mLoadMoreAdapter.setShowNoMoreEnabled(enabled);
        return this;
    }

    public LoadMoreWrapper setListener(LoadMoreAdapter.OnLoadMoreListener listener) {
        mLoadMoreAdapter.setLoadMoreListener(listener);
        return this;
    }

    public LoadMoreAdapter into(RecyclerView recyclerView) {
        recyclerView.setAdapter(mLoadMoreAdapter);
        return mLoadMoreAdapter;
    }
}
