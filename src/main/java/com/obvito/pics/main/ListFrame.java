/*
 * Hosts a list view in a white, vertical container and loads its pages from an attached
 * ESDataSource when the user pulls up at the end of the list. The constructor builds the container
 * and list view and asks the subclass for the adapter. onLoad adds the list, its footer and its
 * pull-up listener, then starts the first load. setDataSource registers a listener that turns the
 * data source's callbacks into footer load states and passes them on to the onPage hooks. The
 * frame owns the data source: replacing it or destroying the frame destroys the previous one.
 */
package com.obvito.pics.main;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;

import com.bstoneinfo.pics.R;
import com.obvito.lib.data.ESDataSource;
import com.obvito.lib.ui.frame.ESFrame;
import com.obvito.lib.ui.listview.ESCellListAdapter;
import com.obvito.lib.ui.listview.ESListView;

import java.util.List;

/* 支持ListView自动加载数据（数据源继承自ESDataSource）
 *
 */

public abstract class ListFrame<DATA_TYPE> extends ESFrame {
    public final ESCellListAdapter<DATA_TYPE> adapter;
    protected final ESListView listView;
    private final LinearLayout container;

    private ESDataSource dataSource;

    public ListFrame(Context context) {
        super(context);
        container = new LinearLayout(context);
        getRootView().setBackgroundColor(Color.WHITE);
        container.setOrientation(LinearLayout.VERTICAL);
        getRootView().addView(container);

        listView = new ESListView(context);
        // createAdapter runs inside this constructor, so a subclass override runs before the
        // subclass's own field initializers and must not rely on them.
        adapter = createAdapter();
    }

    protected abstract ESCellListAdapter<DATA_TYPE> createAdapter();

    @Override
    public void destroy() {
        adapter.destroy();
        if (null != dataSource)
            dataSource.destroy();
        super.destroy();
    }

    @Override
    protected void onLoad() {
        super.onLoad();

        // Width -1 matches the parent, and a height of 0 with weight 1 makes the list take all
        // remaining vertical space in the container.
        listView.setLayoutParams(new LinearLayout.LayoutParams(-1, 0, 1.0F));
        container.addView(listView);

        View footerView = getActivity().getLayoutInflater().inflate(R.layout.loadmore, null);
        View normalHint = footerView.findViewById(R.id.loadmore_loading);
        View failedHint = footerView.findViewById(R.id.loadmore_failed);
        listView.setScrollUpFooter(footerView, null, normalHint, failedHint, null);

        listView.setScrollUpLoadEnabled(true);
        listView.setScrollUpLoadListener(new ESListView.LoadListener() {
            @Override
            public boolean onBeginLoad() {
                // Returning false tells the list view that no load began, because no data source
                // is attached yet.
                if (null != dataSource) {
                    dataSource.loadData();
                    return true;
                }
                return false;
            }
        });

        listView.setAdapter(adapter);

        // The first page is requested here only if a data source was set before onLoad;
        // setDataSource itself never starts a load.
        if (null != dataSource)
            dataSource.loadData();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Retries only when nothing has been shown yet and the last load failed, for example when
        // the first page failed offline; a non-empty list after a failed page waits for another
        // pull-up.
        if (null != dataSource && adapter.isEmpty() && listView.getScrollUpLoadState() == ESListView.LoadState.FAILED) {
            dataSource.loadData();
        }
    }

    protected void onPageLoading() {
    }

    // ListView上拉加载失败
    protected void onPageLoadFailed(Exception exception) {
    }

    protected void onPageLoaded(List<DATA_TYPE> dataItems) {
    }

    public void setDataSource(ESDataSource dataSource) {
        // The old source is destroyed before it is replaced, and passing null simply detaches it.
        if (null != this.dataSource)
            this.dataSource.destroy();
        this.dataSource = dataSource;
        if (null != this.dataSource) {
            this.dataSource.addListener(new ESDataSource.ESDataSourceListener<DATA_TYPE>() {
                @Override
                public void onBeginLoading() {
                    listView.setScrollUpLoadState(ESListView.LoadState.LOADING);
                    onPageLoading();
                }

                @Override
                public void onLoadFailed(Exception exception) {
                    listView.setScrollUpLoadState(ESListView.LoadState.FAILED);
                    onPageLoadFailed(exception);
                }

                @Override
                public void onLoadSuccess(List<DATA_TYPE> dataItems, boolean isEnd) {
                    // isEnd sets the footer to FINISHED; otherwise it returns to NORMAL so that a
                    // further pull-up can request the next page.
                    if (isEnd)
                        listView.setScrollUpLoadState(ESListView.LoadState.FINISHED);
                    else
                        listView.setScrollUpLoadState(ESListView.LoadState.NORMAL);
                    // This class never adds the items to the adapter itself; subclasses receive
                    // them here.
                    onPageLoaded(dataItems);
                }
            });
        }
    }

}
