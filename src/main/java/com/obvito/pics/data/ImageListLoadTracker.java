/*
 * Sends analytics events for the page loads of one data source, each event name starting with a
 * caller-given prefix. The constructor attaches an anonymous listener to the source. Each load
 * start stamps the time; each success reports the whole seconds elapsed and a running page count;
 * each failure reports the elapsed seconds after "Fail-". unregisterListener detaches the listener
 * from the same source.
 */
package com.obvito.pics.data;

import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.data.ESDataSource;

import java.util.List;

public class ImageListLoadTracker {

    private final ESDataSource dataSource;
    private final ESDataSource.ESDataSourceListener dataSourceListener = new ESDataSource.ESDataSourceListener() {
        private long requestStartTime = 0;
        private int requestSuccessCount = 0;

        @Override
        public void onBeginLoading() {
            requestStartTime = System.currentTimeMillis();
            ESEventAnalyses.event("ImageListRequest", eventPrefix + "-loading", "0");
        }

        @Override
        public void onLoadSuccess(List data, boolean withoutMore) {
            // The counter is never reset, so the reported page is the number of successful loads
            // over this tracker's whole life, and integer division turns 2,700 ms into "2".
            requestSuccessCount++;
            ESEventAnalyses.event("ImageListRequest", eventPrefix + "-duration", String.valueOf((System.currentTimeMillis() - requestStartTime) / 1000));
            ESEventAnalyses.event("ImageListRequest", eventPrefix + "-page", String.valueOf(requestSuccessCount));
            if (withoutMore) {
                ESEventAnalyses.event("ImageListRequest", eventPrefix + "-duration", "NoMore");
            }
        }

        @Override
        public void onLoadFailed(Exception error) {
            ESEventAnalyses.event("ImageListRequest", eventPrefix + "-duration", "Fail-" + (System.currentTimeMillis() - requestStartTime) / 1000);
        }
    };
    private final String eventPrefix;

    public ImageListLoadTracker(ESDataSource connector, String eventPrefix) {
        dataSource = connector;
        dataSource.addListener(dataSourceListener);

        this.eventPrefix = eventPrefix;
    }

    public void unregisterListener() {
        dataSource.removeListener(dataSourceListener);
    }
}
