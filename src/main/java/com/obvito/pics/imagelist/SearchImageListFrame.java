/*
 * Shows image search results for one word. onLoad builds a fresh SearchImageDataSource, starts its
 * related-folder lookup and attaches a load tracker before setting it as the data source, and each
 * refresh resets its page. Load callbacks log analytics under searchType, split into first and
 * later pages and timed from onBeginLoading. When the list has no items after a successful load,
 * it either passes a related word to onRelatedWordsFound or inserts a header that shows an empty
 * message, which can name a recommended word.
 */
package com.obvito.pics.imagelist;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bstoneinfo.pics.R;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.app.ESVersionManager;
import com.obvito.lib.ui.frame.ESRecyclerFrame;
import com.obvito.lib.ui.frame.ESRecyclerViewHolder;
import com.obvito.lib.utils.ESUtils;
import com.obvito.pics.data.ImageListLoadTracker;
import com.obvito.pics.data.PictureItem;
import com.obvito.pics.search.HotWords;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchImageListFrame extends ImageListFrame {

    protected final String searchType;
    protected final String searchWord;
    protected final String imageType;

    /**
     * Rebuilt in onLoadSuccess while the list is empty, from the response's related_words, from
     * HotWords, or from presetTags.
     */
    protected List<String> relatedWords;

    private long loadStartTime = 0;
    private ImageListLoadTracker loadTracker;

    /**
     * Counts successful loads; 0 marks the "first" request in analytics labels. Failures don't
     * change it and refreshes don't reset it.
     */
    protected int pageCount = 0;


    /**
     * When set, these replace the related-word lookup, and the header names searchWord as the
     * recommended word.
     */
    protected List<String> presetTags;
    private String recommendCategory;
    protected SearchImageDataSource searchDataSource;

    public SearchImageListFrame(Context context, String type, String keyword, String imageType,
                                int reportPlacement, String sourceTag, String recommendCategory) {
        super(context, false, reportPlacement, sourceTag);
        this.searchType = type;
        this.searchWord = keyword;
        this.imageType = imageType;
        this.recommendCategory = recommendCategory;
    }

    /**
     * Whole seconds, truncated: 3500 ms gives "3", 12000 ms gives "10+".
     */
    private String secondsSinceLoadStart() {
        long seconds = (System.currentTimeMillis() - this.loadStartTime) / 1000L;
        if (seconds > 9L) {
            return "10+";
        } else {
            return String.valueOf(seconds);
        }
    }

    private void loadSearchSource() {
        ESEventAnalyses.event("SearchApiSource", "appversion", String.valueOf(ESVersionManager.getAppVersionCode()));
        // The old source is destroyed and the old tracker unregistered, so only the new pair stays
        // attached.
        if (this.searchDataSource != null) {
            this.searchDataSource.destroy();
        }
        this.searchDataSource = new SearchImageDataSource(this.searchWord, this.imageType, this.recommendCategory);
        // The source's loadData reads searchType to choose its config, so the type is set before
        // anything loads.
        this.searchDataSource.setSearchType(this.searchType);
        this.searchDataSource.loadRelatedFolders();
        if (this.loadTracker != null) {
            this.loadTracker.unregisterListener();
        }
        this.loadTracker = new ImageListLoadTracker(this.searchDataSource, "WebImage");

        // pageCount 0 logs "first_request", anything else "next_request".
        ESEventAnalyses.event("SearchApi_" + this.searchType, "result", (this.pageCount == 0 ? "first" : "next") + "_request");
        setDataSource(this.searchDataSource);
    }

    @Override
    protected void onRefreshStart() {
        // Relies on searchDataSource having been set by onLoad.
        this.searchDataSource.resetPage();
    }

    public void setPresetTags(List<String> presetTags) {
        this.presetTags = presetTags;
    }

    @Override
    protected void destroy() {
        if (this.loadTracker != null) {
            this.loadTracker.unregisterListener();
            this.loadTracker = null;
        }
        super.destroy();
    }

    @Override
    public void onBeginLoading() {
        super.onBeginLoading();
        this.loadStartTime = System.currentTimeMillis();
    }

    @Override
    protected void onLoad() {
        super.onLoad();
        loadSearchSource();
        // Pull-to-refresh is enabled only after the source exists, because onRefreshStart uses it.
        this.recyclerFrame.getSwipeRefreshLayout().setEnabled(true);
    }

    @Override
    public void onLoadFailed(Exception e) {
        super.onLoadFailed(e);
        String seconds = secondsSinceLoadStart();
        ESEventAnalyses.event("SearchApi_Fail_" + this.searchType, "when", pageCount == 0 ? "first" : "next");
        ESEventAnalyses.event("SearchApi_" + this.searchType, "result", (pageCount == 0 ? "first" : "next") + "_fail");
        ESEventAnalyses.event("SearchApi_" + this.searchType, "duration", (pageCount == 0 ? "first" : "next") + "_fail" + seconds + "s");
    }

    @Override
    public void onLoadSuccess(List<PictureItem> items, boolean noMoreData) {
        super.onLoadSuccess(items, noMoreData);
        // Cache loads log only "cache"; network loads log result, a duration bucket, the item
        // count or "End", and the page count.
        if (this.searchDataSource.isLoadFromCache()) {
            ESEventAnalyses.event("SearchApi_" + this.searchType, "succ-duration", "cache");
        } else {
            String seconds = secondsSinceLoadStart();
            ESEventAnalyses.event("SearchApi_" + this.searchType, "result", (pageCount == 0 ? "first" : "next") + "_succ");
            ESEventAnalyses.event("SearchApi_" + this.searchType, "duration", (pageCount == 0 ? "first" : "next") + "_succ" + seconds + "s");
            ESEventAnalyses.event("SearchApi_" + this.searchType, "items", noMoreData ? "End" : String.valueOf(items.size()));
            ESEventAnalyses.event("SearchApi_" + this.searchType, "pages", String.valueOf(pageCount));
        }
        // Reached only while the recycler holds no items after the superclass has handled this
        // load.
        if (this.recyclerFrame.getItemCount() == 0) {
            boolean noImages;
            String keyword = null;
            String tag;
            if (this.presetTags == null) {
                noImages = items.isEmpty();
                this.relatedWords = new ArrayList();
                JSONObject jsonObject = this.searchDataSource.getResponseJSON();
                JSONArray relatedWordArray = jsonObject != null ? jsonObject.optJSONArray("related_words") : null;
                if (relatedWordArray != null && relatedWordArray.length() > 0) {
                    // Example: no items and related_words ["dog","puppy","cat"] gives keyword
                    // "dog" and relatedWords ["puppy","cat"]. If the first entry is empty, index
                    // stays 0 and every word is kept.
                    if (items.isEmpty()) {
                        keyword = relatedWordArray.optString(0);
                    }
                    int index = !TextUtils.isEmpty(keyword) ? 1 : 0;
                    while (index < relatedWordArray.length()) {
                        this.relatedWords.add(relatedWordArray.optString(index));
                        ++index;
                    }
                } else {
                    // With no related_words, HotWords is asked with a limit of 10, and the search
                    // word itself is removed from the result.
                    this.relatedWords = HotWords.getInstance().findMatches(this.searchWord, 10);
                    this.relatedWords.remove(this.searchWord);
                }
                if (!TextUtils.isEmpty(keyword)) {
                    onRelatedWordsFound(keyword, this.relatedWords);
                    // Returns here, so no header is added and pageCount is not incremented for
                    // this load.
                    return;
                }
            } else {
                // presetTags is non-null on this branch, so noImages is always true here.
                noImages = this.presetTags != null;
                this.relatedWords = this.presetTags;
            }

            // The header names a word only when presetTags is set; without them an empty result is
            // tagged "NoPic".
            keyword = this.presetTags != null ? this.searchWord : null;
            if (noImages) {
                if (TextUtils.isEmpty(keyword)) {
                    tag = "NoPic";
                } else if (this.relatedWords.isEmpty()) {
                    // Example: 15 items gives "RecommendPics:11-20", or
                    // "RecommendPicsAndTry:11-20" when there are related words.
                    tag = "RecommendPics:" + countRange(items.size());
                } else {
                    tag = "RecommendPicsAndTry:" + countRange(items.size());
                }
            } else {
                tag = "ResultPics:" + countRange(items.size());
            }
            ESEventAnalyses.event("SearchApiSource", "SearchTags", String.valueOf(this.relatedWords.size()));
            ESEventAnalyses.event("SearchApiSource", "ResultStatus", tag);
            HeaderItem headerItem = new HeaderItem(noImages, keyword);
            this.recyclerFrame.addItem(0, headerItem);
        }
        ++this.pageCount;
    }

    /**
     * Buckets: 0 to 10 give "1-10", 25 gives "21-30", 31 gives ">30".
     */
    private String countRange(int count) {
        if (count <= 10) {
            return "1-10";
        } else if (count <= 20) {
            return "11-20";
        } else {
            return count <= 30 ? "21-30" : ">30";
        }
    }

    /**
     * Does nothing by default. It is called only for an empty first result whose response supplied
     * a non-empty related word.
     */
    protected void onRelatedWordsFound(String message, List<String> relatedWords) {

    }

    /**
     * Top item of an empty list: a spacer, plus a search icon and a message shown only when
     * isEmpty is true.
     */
    private class HeaderItem implements ESRecyclerFrame.IRecyclerViewItem {

        private boolean isEmpty;
        private String recommendWord;

        private HeaderItem(boolean isEmpty, String recommendWord) {
            this.isEmpty = isEmpty;
            this.recommendWord = recommendWord;
        }

        @Override
        public int getLayoutResource() {
            return R.layout.imagelist_top_space_header;
        }

        @Override
        public void bindViewHolder(ESRecyclerViewHolder viewHolder, int position) {
            View spaceView = viewHolder.getView(R.id.top_space);
            ViewGroup.LayoutParams spaceViewLayoutParams = spaceView.getLayoutParams();
            // The spacer is the frame's swipe offset plus 16 dp tall.
            spaceViewLayoutParams.height = SearchImageListFrame.this.getSwipeOffset() + ESUtils.dip2px(16.0F);
            spaceView.setLayoutParams(spaceViewLayoutParams);
            (viewHolder.getView(R.id.iv_search)).setVisibility(this.isEmpty ? View.VISIBLE : View.GONE);
            TextView emptyTextView = (TextView) viewHolder.getView(com.obvito.lib.R.id.tv_message);
            emptyTextView.setVisibility(!this.isEmpty ? View.GONE : View.VISIBLE);
            if (this.isEmpty) {
                if (TextUtils.isEmpty(this.recommendWord)) {
                    emptyTextView.setText(R.string.imagelist_empty);
                } else {
                    // String.replace substitutes every literal "%s" with the word; no format
                    // arguments are used.
                    emptyTextView.setText(SearchImageListFrame.this.getContext()
                            .getString(R.string.imagelist_empty_and_recommend)
                            .replace("%s", this.recommendWord));
                }
            }
        }
    }


}
