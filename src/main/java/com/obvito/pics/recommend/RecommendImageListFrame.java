/*
 * Feeds an ImageListFrame with recommended pictures fetched page by page from the
 * "recommend.query" server API. The data source draws page numbers from a ShuffleBag, drops items
 * by content rules and blocked URLs, and shuffles each page. onLoad creates the load tracker and
 * installs the source, and onStart starts the first load when the list is empty and idle. destroy
 * releases the tracker, then the source, then the frame. With related slides enabled, tapping a
 * picture opens a pager of related search results.
 */
package com.obvito.pics.recommend;

import android.content.Context;
import android.text.TextUtils;

import app.pic.sync.ServerRequest;

import com.obvito.lib.app.ESConfig;
import com.obvito.lib.data.ESUrlJsonDataSource;
import com.obvito.pics.app.AppConfig;
import com.obvito.pics.data.ImageListLoadTracker;
import com.obvito.pics.data.PictureItem;
import com.obvito.pics.imagelist.ImageListFrame;
import com.obvito.pics.imagelist.SearchImageDataSource;
import com.obvito.pics.imageslide.ImageSlideActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class RecommendImageListFrame extends ImageListFrame {
    /**
     * Public so hosting activities can add listeners to it.
     */
    public final ESUrlJsonDataSource jsonDataSource;
    /**
     * Created in onLoad around jsonDataSource; destroy unregisters it.
     */
    private ImageListLoadTracker cache;

    public RecommendImageListFrame(Context context, final String tag, final String category) {
        super(context, true, 1, "RecommendPics");

        jsonDataSource = new ESUrlJsonDataSource<PictureItem>("items") {
            // Sized by "recommend.pics_total_pages" (default 100); each request takes its page
            // number from next().
            final ShuffleBag shuffleBag = new ShuffleBag(ESConfig.getInteger(100, "recommend.pics_total_pages"));

            @Override
            protected List<PictureItem> parseItems(JSONArray jsonArray) {
                List<PictureItem> items = super.parseItems(jsonArray);
                SearchImageDataSource.removeByContentRules(items);
                SearchImageDataSource.removeBlockedByUrl(items);
                // Shuffling happens after filtering, so the order changes within each page.
                Collections.shuffle(items);
                return items;
            }


            @Override
            public void notifySuccess(List<PictureItem> items, boolean dataEnd) {
                super.notifySuccess(items, dataEnd);
            }

            @Override
            protected String getUrl() {
                String url;
                // Each built URL uses up one index from the bag.
                int pageIndex = shuffleBag.next();
                url = ServerRequest.getServerApi("recommend.query");
                // With an empty or null category the path is tag then page, for example tag "cats"
                // with page 7 appends "/cats/7"; otherwise it appends "/pictures/" + category +
                // "/7".
                if (TextUtils.isEmpty(category)) {
                    url += "/" + tag + "/" + pageIndex;
                } else {
                    url += "/pictures/" + category + "/" + pageIndex;
                }
                return url;
            }

            @Override
            protected PictureItem parseItem(JSONObject jsonObject) {
                PictureItem item = new PictureItem();
                item.parseJson(jsonObject);
                return item;
            }

            @Override
            protected boolean isDataFinished(JSONObject jsonObject) {
                // Always false, so the source never reports the end and scrolling keeps requesting
                // pages.
                return false;
            }
        };

        // Cache time comes from config with a default of 0 minutes; the connection timeout is 30
        // 000 ms.
        jsonDataSource.setCacheMinutes(ESConfig.getInteger(0, "DiskCache", "CacheMinutes", "Recommend"));
        jsonDataSource.setConnectionTimeout(30 * 1000);
    }

    @Override
    protected void openSlide(PictureItem item) {
        // The pager starts with only the tapped item at index 0, while a search source built from
        // its search word and tag loads related pictures; loadData runs before start, so the fetch
        // is already under way when the pager opens.
        if (AppConfig.isRelatedSlideOpen()) {
            ArrayList<PictureItem> items = new ArrayList<>();
            items.add(item);
            SearchImageDataSource pagerDataSource = new SearchImageDataSource(item.searchWord, "all", item.tag);
            pagerDataSource.setSearchType(AppConfig.getRelatedRecommendSource());
            pagerDataSource.loadData();

            ImageSlideActivity.start(getActivity(), pagerDataSource, items, 0, true, 8, sourceTag, null);
        } else {
            super.openSlide(item);
        }

    }

    @Override
    public void destroy() {
        cache.unregisterListener();
        jsonDataSource.destroy();
        super.destroy();
    }

    @Override
    protected void onLoad() {
        super.onLoad();

        cache = new ImageListLoadTracker(jsonDataSource, "PopularImage");
        setDataSource(jsonDataSource);
        recyclerFrame.getSwipeRefreshLayout().setEnabled(true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Loads only when idle and empty, so starting again with items already shown does not
        // fetch again.
        if (!jsonDataSource.isLoadingData() && recyclerFrame.getItemCount() == 0) {
            jsonDataSource.loadData();
        }
    }

}
