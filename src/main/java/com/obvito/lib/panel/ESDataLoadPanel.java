/*
 * Shows a progress indicator, runs fetchData on a new thread and posts the result back to the main
 * thread through the root view. A non-null result dismisses this panel and then passes the data to
 * onDataReady. A null result shows a retry view that restarts the same cycle, and calls
 * onLoadFailed.
 */
package com.obvito.lib.panel;

import android.content.Context;
import android.view.View;

import com.obvito.lib.appbase.R;

public abstract class ESDataLoadPanel<DataType> extends ESPanel {

  public ESDataLoadPanel(Context context) {
    super(context, R.layout.loaddata_panel);
  }

  protected abstract void onDataReady(DataType data);

  protected void onLoadFailed() {
  }

  /**
   * Runs off the main thread; returning null marks the load as failed.
   */
  protected abstract DataType fetchData();

  @Override
  protected void onLoad() {
    super.onLoad();
    startLoading();
  }

  private void startLoading() {
    View progressBar = findViewById(R.id.progressbar);
    progressBar.setVisibility(View.VISIBLE);
    new Thread(() -> loadDataInBackground(progressBar)).start();
  }

  private void loadDataInBackground(View progressBar) {
    DataType data = fetchData();
    getRootView().post(() -> onDataLoaded(progressBar, data));
  }

  private void onDataLoaded(View progressBar, DataType data) {
    progressBar.setVisibility(View.GONE);
    if (data != null) {
      // The panel is dismissed before onDataReady runs.
      dismiss();
      onDataReady(data);
    } else {
      View retryView = findViewById(R.id.refresh);
      retryView.setVisibility(View.VISIBLE);
      retryView.setOnClickListener(v -> onRetryClick(retryView, v));
      onLoadFailed();
    }
  }

  private void onRetryClick(View retryView, View v) {
    retryView.setVisibility(View.GONE);
    startLoading();
  }

}
