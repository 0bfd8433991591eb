/*
 * Search screen with a filtered text box, live suggestions from HotWords, recent-search tags read
 * from the Search history table, a horizontal row of popular searches fetched from the server, and
 * an optional native ad. Searches start from the button, the keyboard action, a suggestion or a
 * history tag, and all of them go through doSearch, which opens the image results screen. When the
 * search succeeds, the box is cleared and the keyboard reopens. Views are bound in the
 * constructor, onLoad builds the ad, tags, history listener and recommendations, and destroy
 * releases the listener and the data source.
 */
package com.obvito.pics.search;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.pic.sync.RecommendUpdater;
import app.pic.sync.ServerRequest;
import app.util.TextFormatUtils;
import ads.ui.AdViewHelper;
import ads.ui.ImageLoader;
import ads.ui.WordFilter;

import com.bstoneinfo.pics.R;
import com.obvito.lib.activity.ESActivity;
import com.obvito.lib.ad.ESAdObject;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.app.ESConfig;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.common.connection.ESServerConnection;
import com.obvito.lib.data.ESDataSource;
import com.obvito.lib.data.ESUrlJsonDataSource;
import com.obvito.lib.panel.ESSimpleListPanel;
import com.obvito.lib.ui.frame.ESFrame;
import com.obvito.lib.ui.view.ESRecyclerItemView;
import com.obvito.lib.ui.view.ESRecyclerViewAdapter;
import com.obvito.lib.utils.ESUtils;
import com.obvito.lib.view.ESFlowView;
import com.obvito.lib.view.ESImageView;
import com.obvito.pics.imagelist.SearchImageListActivity;
import com.obvito.pics.imagelist.WebImageListActivity;
import com.obvito.pics.profile.NativeAdFrame;

import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class SearchFrame extends ESFrame {
    /**
     * Set when a history tag starts a search. While it is set, history update notifications do not
     * redraw the tags, and onResume clears it and redraws once.
     */
    private boolean pendingRefresh;

    /**
     * Read directly for tag rows, counts and clearing; historyManager only delivers change
     * notifications for the Search table.
     */
    private final SearchHistoryDb historyDb = new SearchHistoryDb();
    private final SearchHistory historyManager = new SearchHistory("Search");
    private final EditText searchEdit;
    private final View clearButton;
    private final TextView searchButton;
    private final ESFlowView tagsView;
    private final RecyclerView popularList;
    private final ViewGroup promptLayout;
    /**
     * Created in loadRecommendations during onLoad, so destroy checks it for null.
     */
    private ESUrlJsonDataSource recommendSource;
    /**
     * Exists only while the box has text: it is created on the first character and dismissed when
     * the text becomes empty.
     */
    private PromptPanel promptPanel;

    public SearchFrame(Context context) {
        super(context, R.layout.search_popup_frame);
        tagsView = (ESFlowView) findViewById(R.id.tags_view);
        popularList = (RecyclerView) findViewById(R.id.popular_search_recyclerview);
        searchEdit = (EditText) findViewById(R.id.searchEdit);
        searchButton = (TextView) findViewById(R.id.searchButton);
        clearButton = findViewById(R.id.clearButton);
        promptLayout = (ViewGroup) findViewById(R.id.search_prompt_layout);

        setOnClickListener(R.id.back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        setOnClickListener(clearButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Emptying the text also runs the watcher below, which hides the prompt panel.
                searchEdit.setText(null);
                showKeyboard();
            }
        });
        setOnClickListener(searchButton, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ESEventAnalyses.event("Search", "From", "Button");
                doSearch(searchEdit.getEditableText().toString());
            }
        });
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The return value tells the editor whether the action was handled; doSearch
                // yields false for empty or restricted text.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    ESEventAnalyses.event("Search", "From", "Keyboard");
                    return doSearch(searchEdit.getEditableText().toString());
                } else if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    return true;
                }
                return false;
            }
        });
        searchEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Empty text dims the search button color and tears down the prompt panel;
                // non-empty text shows the panel and refreshes its suggestions.
                if (TextUtils.isEmpty(s)) {
                    clearButton.setVisibility(View.GONE);
                    searchButton.setTextColor(getContext().getResources().getColor(com.obvito.lib.R.color.design_third_text));
                    if (promptPanel != null) {
                        promptPanel.dismiss();
                        promptPanel = null;
                        promptLayout.setVisibility(View.GONE);
                    }
                } else {
                    clearButton.setVisibility(View.VISIBLE);
                    searchButton.setTextColor(getContext().getResources().getColor(com.obvito.lib.R.color.design_main_color));
                    if (promptPanel == null) {
                        promptLayout.setVisibility(View.VISIBLE);
                        promptPanel = new PromptPanel(getContext());
                        // The panel is added into promptLayout once, then reused for later
                        // keystrokes.
                        addChild(promptPanel, promptLayout);
                    }
                    promptPanel.updateKeyword(s.toString());
                }
            }
        });
        int[] hints = new int[]{R.string.search_hint1, R.string.search_hint2, R.string.search_hint3};
        // Math.random() is below 1, so the index runs from 0 to 2; for example, 0.7 * 3 = 2.1
        // picks search_hint3.
        searchEdit.setHint(hints[(int) (Math.random() * hints.length)]);
        // Length is capped at 12 characters. The second filter returns empty text to drop the
        // whole inserted chunk if any character in it matches, so pasting red car inserts nothing;
        // it returns null to keep other input unchanged.
        searchEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12), new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                // Reject any input containing whitespace or punctuation
                Pattern pattern = Pattern.compile("[\\s`~!@#$%^&*()_\\-+=|{}'\":;,\\[\\].<>/?\uff01\uffe5\u2026\uff08\uff09\u2014\u2018\u3000\uff0e\uff1b\uff1a\u201c\u201d\u2018\u2019\u3002\uff0c\u3001\uff0b\uff0d\uff1d\uff1f\u3010\u3011\u300a\u300b\u300c\u300d\uff0f\uff5c\uff1c\uff1e]");
                Matcher matcher = pattern.matcher(source.toString());
                if (matcher.find()) {
                    return "";
                }
                return null;
            }
        }});
    }

    /**
     * Returns false for empty text or when WordFilter.isRestrictedText is true; those cases are logged
     * and shown a toast. Otherwise it opens the results screen and reports the search.
     */
    private boolean doSearch(String keyword) {
        // Empty text returns false with no toast and no event.
        if (TextUtils.isEmpty(keyword)) {
            return false;
        }
        if (WordFilter.isRestrictedText(keyword)) {
            Toast.makeText(getContext(), R.string.search_lockkey, Toast.LENGTH_LONG).show();
            ESEventAnalyses.event("Search", "IsForbidden", "True");
            return false;
        }
        ESEventAnalyses.event("Search", "IsForbidden", "False");
        // Passes the keyword twice with the current server time, and passes onSearchResult as the
        // callback that receives a success flag.
        SearchImageListActivity.startSearch(getActivity(),
                keyword,
                keyword,
                "Search",
                ESServerConnection.getServerTime(),
                "search-input",
                3,
                "CustomSearch",
                this::onSearchResult);
        // Reports the search to RecommendUpdater under the search source.
        RecommendUpdater.instance.sendSearchUpdate("search", keyword, keyword, null);
        return true;
    }

    private void onSearchResult(boolean success) {
        // Clearing the box also closes the prompt panel through the text watcher.
        if (success) {
            searchEdit.setText(null);
            showKeyboard();
        }
    }

    private void onHistoryClicked(SearchItem item, View v) {
        ESEventAnalyses.event("Search", "From", "Histroy");
        // Set before searching so that any history update arriving meanwhile leaves the tags
        // unchanged until onResume.
        pendingRefresh = true;
        doSearch(item.searchKey);
    }

    /**
     * Suggestion list under the search box. Each row shows a HotWords match with the typed keyword
     * highlighted, and tapping a row searches for it.
     */
    private class PromptPanel extends ESSimpleListPanel<String> {
        private String keyword;
        private final String highlightOpenTag;

        public PromptPanel(Context context) {
            super(context, null, R.layout.search_prompt_item);
            // Converts the color to hex and keeps the last six digits to drop alpha; for example,
            // 0xFF8A8A8A gives ff8a8a8a, so the tag uses 8a8a8a.
            String pinkString = Integer.toHexString(getContext().getResources().getColor(com.obvito.lib.R.color.design_second_text));
            highlightOpenTag = "<font color = '#" + pinkString.substring(pinkString.length() - 6) + "'>";
        }

        private void searchFromPrompt(String key) {
            ESEventAnalyses.event("Search", "From", "Prompt");
            doSearch(key);
        }

        @Override
        protected void bindItem(View itemView, int position, String data) {
            TextView textView = itemView.findViewById(R.id.tv_name);
            // TextFormatUtils.highlight builds markup from the row text, the current keyword and
            // the font tag, and Html.fromHtml renders that markup.
            textView.setText(Html.fromHtml(TextFormatUtils.highlight(data, keyword, highlightOpenTag)));
        }

        public void updateKeyword(String key) {
            // The keyword is stored first so that rows bound after setData highlight the new text;
            // at most 20 matches are shown.
            keyword = key;
            List<String> matches = HotWords.getInstance().findMatches(key, 20);
            promptPanel.setData(matches);
        }

        @Override
        protected void onLoad() {
            super.onLoad();
            // Row taps are wired once the panel has loaded, and each tap sends the row text to
            // doSearch.
            setItemClickListener(this::searchFromPrompt);
        }
    }

    /**
     * One popular search: its keyword plus thumbnail and original image URLs, which are null when
     * the server item has no pic_infos.
     */
    private static class PopularItem {
        String keyword;
        String originUrl;
        String imageUrl;
    }

    private void loadRecommendations() {
        // The source reads the items array of the reply; because isDataFinished always returns
        // true, the first page is also the last.
        recommendSource = new ESUrlJsonDataSource<PopularItem>("items") {

            @Override
            protected String getUrl() {
                return ServerRequest.getServerApi("recommend.query") + "/search-day/0";
            }

            @Override
            protected PopularItem parseItem(JSONObject json) {
                PopularItem item = new PopularItem();
                item.keyword = json.optString("search_word");
                // search_word is preferred, and an empty or missing one falls back to caption.
                if (TextUtils.isEmpty(item.keyword)) {
                    item.keyword = json.optString("caption");
                }
                json.optInt("pop_sum");
                JSONObject picJson = json.optJSONObject("pic_infos");
                if (picJson != null) {
                    item.imageUrl = picJson.optString("url");
                    item.originUrl = picJson.optString("origin_url");
                }
                return item;
            }

            @Override
            protected boolean isDataFinished(JSONObject serverResult) {
                return true;
            }
        };
        // Cache minutes come from the DiskCache config for Recommend, and the connection timeout
        // is 30000 ms.
        recommendSource.setCacheMinutes(ESConfig.getInteger(0, "DiskCache", "CacheMinutes", "Recommend"));
        recommendSource.setConnectionTimeout(30000);
        recommendSource.addListener(new ESDataSource.ESDataSourceListener<PopularItem>() {
            @Override
            public void onBeginLoading() {

            }

            @Override
            public void onLoadSuccess(List<PopularItem> data, boolean dataEnd) {
                // The order is shuffled on every successful load. The section is made visible only
                // here, so a failed load leaves it as the layout set it.
                Collections.shuffle(data);
                findViewById(R.id.popular_search_layout).setVisibility(View.VISIBLE);
                ESRecyclerViewAdapter adapter = new ESRecyclerViewAdapter() {
                    @Override
                    protected ESRecyclerItemView createItemView(ViewGroup parent, int viewType) {
                        return new PopularItemView(parent.getContext());
                    }
                };
                // A fresh horizontal adapter is installed on each load, with each item drawn by
                // PopularItemView.
                LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
                popularList.setLayoutManager(layoutManager);
                popularList.setAdapter(adapter);
                adapter.append(data, 0);
            }

            @Override
            public void onLoadFailed(Exception e) {

            }
        });
        recommendSource.loadData();
    }

    // Shows the latest searches as tags, limited to what fits on two lines
    private void refreshHistoryTags() {
        // This first inflated tag is never added; its TextView only serves to measure key widths
        // in the tag's text style.
        View itemView = LayoutInflater.from(getContext()).inflate(R.layout.search_history_tag, null);
        TextView textView = itemView.findViewById(R.id.tv_tag);
        tagsView.removeAllViews();
        // Usable width is the screen width minus 16 dp on each side.
        int maxWidth = getContext().getResources().getDisplayMetrics().widthPixels - ESUtils.dip2px(16 * 2);
        int lineWidth = 0;
        int lineIndex = 0;
        int padding = ESUtils.dip2px(12);
        int margin = ESUtils.dip2px(8);
        // Up to 20 rows not marked deleted, newest first.
        Cursor cursor = historyDb.rawQuery("select * from Search where deleted=0 order by updateTime desc limit 20");
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            SearchItem item = new SearchItem(cursor);
            float width = AdViewHelper.measureTextWidth(textView, item.searchKey) + padding;
            // A tag that would overflow starts a new line, and reaching a third line stops the
            // loop. For example, with maxWidth 1000 px, 400 px tags and a 24 px margin, each line
            // holds two tags: 0+400 fits (424), 424+400 fits (848), and 848+400 wraps.
            if (lineWidth + width > maxWidth) {
                lineIndex++;
                if (lineIndex == 2) {
                    break;
                }
                lineWidth = 0;
            }

            lineWidth += width + margin;

            itemView = LayoutInflater.from(getContext()).inflate(R.layout.search_history_tag, null);
            TextView tagText = itemView.findViewById(R.id.tv_tag);
            tagText.setText(item.searchKey);
            // Each listener captures its own row item, so a tap searches for that tag's key.
            setOnClickListener(itemView, v -> onHistoryClicked(item, v));
            tagsView.addView(itemView);

            cursor.moveToNext();
        }
        // The cursor is closed on every exit, including the break above.
        cursor.close();
        findViewById(R.id.history_layout).setVisibility(tagsView.getChildCount() <= 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void destroy() {
        // Removes this frame's history observers before the base teardown.
        historyManager.release();
        if (recommendSource != null) {
            recommendSource.destroy();
        }
        super.destroy();
    }

    @Override
    protected void onLoad() {
        super.onLoad();
        View adLayout = findViewById(R.id.ad_layout);
        // The ad frame is added only when the native_main placement is enabled; otherwise its
        // layout is hidden.
        if (ESAdObject.isAdEnable("native_main")) {
            NativeAdFrame nativeAdFrame = new NativeAdFrame(getContext(), R.layout.profile_ad, "search");
            // The ad width is the screen width minus 32 dp.
            int adWidth = getContext().getResources().getDisplayMetrics().widthPixels - ESUtils.dip2px(32);
            nativeAdFrame.setAdWidth(adWidth);
            addChild(nativeAdFrame, (ViewGroup) adLayout.findViewById(R.id.ad_container));
        } else {
            adLayout.setVisibility(View.GONE);
        }

        // Logs how many Search history records exist each time the frame loads.
        ESEventAnalyses.event("SearchHistoryCount", "Label", String.valueOf(historyDb.getRecordCount("Search")));

        refreshHistoryTags();

        setOnClickListener(R.id.clear_history, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count is logged before clearing, and the tags are redrawn here directly once
                // the database is cleared.
                ESEventAnalyses.event("SearchHistoryCount", "Clear", String.valueOf(historyDb.getRecordCount("Search")));
                historyDb.clearAllSearches();
                refreshHistoryTags();
            }
        });
        historyManager.setListener(new SearchHistory.HistoryListener() {
            @Override
            public void onRecordsUpdated(List<SearchItem> items) {
                // Update notifications are skipped while a history search is pending; removals
                // always redraw.
                if (!pendingRefresh) {
                    refreshHistoryTags();
                }
            }

            @Override
            public void onRecordsRemoved(List<String> keys) {
                refreshHistoryTags();
            }
        });

        searchEdit.requestFocus();

        loadRecommendations();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Performs the redraw deferred by a history-tag search.
        if (pendingRefresh) {
            pendingRefresh = false;
            refreshHistoryTags();
        }
    }

    /**
     * Card in the popular row; binding loads its thumbnail and wires a tap that opens the web
     * image list for the keyword.
     */
    public class PopularItemView extends ESRecyclerItemView<PopularItem> {

        private TextView captionView;
        private ESImageView imageView;

        public PopularItemView(Context context) {
            super(context, R.layout.popupsearch_popular_item);
            captionView = (TextView) findViewById(R.id.tv_caption);
            imageView = (ESImageView) findViewById(com.obvito.lib.R.id.imageView);
        }

        @Override
        protected void bind(int position, PopularItem item) {
            captionView.setText(item.keyword);
            // ImageLoader gets both the thumbnail URL and the original URL, either of which may be
            // null.
            ImageLoader imageLoader = new ImageLoader(imageView, item.imageUrl, item.originUrl);
            imageLoader.load();
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ESEventAnalyses.event("Search", "From", "Popular");
                    Intent intent = new Intent(ESApplicationHelper.getContext(), WebImageListActivity.class);
                    intent.putExtra("title", item.keyword);
                    intent.putExtra("key", item.keyword);
                    intent.putExtra("adSubPlacement", "search-day");
                    intent.putExtra("reportPlacement", 2);
                    intent.putExtra("fromSearch", true);
                    intent.putExtra("entrySource", "RecommendSearch");
                    // Result code 2 from that screen clears the box and reopens the keyboard, as a
                    // successful search does.
                    SearchFrame.this.getActivity().startActivityForResult(intent, new ESActivity.ActivityResultListener() {
                        @Override
                        public void onResult(int requestCode, int resultCode, Intent data) {
                            if (resultCode == 2) {
                                searchEdit.setText(null);
                                showKeyboard();
                            }
                        }
                    });
                    // Reports the tap to RecommendUpdater under the popsrh source.
                    RecommendUpdater.instance.sendSearchUpdate("popsrh", item.keyword, item.keyword, null);
                }
            });
        }
    }

    public void showKeyboard() {
        // Focus comes first because showSoftInput only works for the view that has input focus.
        searchEdit.requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(searchEdit, InputMethodManager.SHOW_FORCED);
    }
}
