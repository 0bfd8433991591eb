/*
 * Shows a grid of web search results for the keyword passed in the launching Intent, trying the
 * configured search orders one at a time until one succeeds. onCreate reads the extras and builds
 * the panels: a content panel inside a caption panel that can hide on scroll. It then calls
 * loadNextSearchOrder, which creates the first WebImageListView. From then on the inner view's
 * callbacks drive the activity. A failure before anything has loaded moves on to the next order; a
 * successful page sets the swipe offset, adds the related-folder and tag headers and, the first
 * time only, records history and adds the bottom bar. The activity and the inner view share
 * listView, the loaded flag and the searchOrders queue, and onCreate must build the panels and
 * listContainer before any list view is created.
 */
package com.obvito.pics.imagelist;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import ads.ui.AdViewHelper;
import ads.ui.ImageLoader;
import app.pic.sync.FollowDataSource;

import com.bstoneinfo.pics.R;
import com.obvito.lib.activity.ESActivity;
import com.obvito.lib.activity.ESPanelActivity;
import com.obvito.lib.activity.SubLevelActivityManager;
import com.obvito.lib.ad.ESAdObject;
import com.obvito.lib.ad.ESBannerAdFrame;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.app.ESConfig;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.common.connection.ESServerConnection;
import com.obvito.lib.opensocial.ESSocialShare;
import com.obvito.lib.panel.ESCaptionPanel;
import com.obvito.lib.panel.ESPanel;
import com.obvito.lib.panel.dialog.ESReminderPanel;
import com.obvito.lib.utils.ESUtils;
import com.obvito.lib.view.ESImageView;
import com.obvito.pics.app.AppConfig;
import com.obvito.pics.data.ImageDownloader;
import com.obvito.pics.data.ImageInfo;
import com.obvito.pics.data.PictureData;
import com.obvito.pics.data.PictureItem;
import com.obvito.pics.recommend.ReportHelper;
import com.obvito.pics.search.SearchActivity;
import com.obvito.pics.search.SearchHistory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WebImageListActivity extends ESPanelActivity {

    private ImageDownloader imageDownloader;
    private LinearLayout contentLayout;
    private RelativeLayout listContainer;
    private WebImageListView listView;
    private ESSocialShare socialShare;
    protected String title;
    protected String searchKey;
    private String adSubPlacement;
    private int reportPlacement;
    private String entrySource;
    private String recommendCategory;
    private ESPanel contentPanel;
    private ESCaptionPanel captionPanel;
    private ViewGroup hiddenContainer;
    /**
     * Read from the "fromSearch" extra, which launchWithCategory never puts, so activities started
     * through launch or launchWithCategory keep the plain caption.
     */
    private boolean fromSearch = false;
    /**
     * Set by the first call of onImagesLoaded; after that, load failures no longer fall back to
     * another search order, and history and the bottom bar are not added again.
     */
    private boolean loaded = false;
    private final SearchHistory searchHistory = new SearchHistory("Recent");
    private String sortOrder = "all";
    /**
     * Queue of search type names consumed from the front by loadNextSearchOrder. If the config
     * lists two names, the first is tried at start, the second after one failure, and later
     * failures change nothing.
     */
    private final List<String> searchOrders = new ArrayList<>();
    private String currentSearchWord;

    /**
     * Each new view forwards its vertical scroll delta to the caption panel, which
     * enableHideCaptionOnScroll lets collapse or restore the caption. The view is registered with
     * contentPanel and placed inside listContainer.
     */
    private WebImageListView createListView(String searchType, String key) {
        WebImageListView newView = new WebImageListView(this, searchType, key, sortOrder, reportPlacement, entrySource);
        newView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                captionPanel.onVertialScrolled(dy);
            }
        });
        contentPanel.addChild(newView, listContainer, 0);
        return newView;
    }

    /**
     * Returns early only when there are no folders and no related words. Otherwise it inflates one
     * header, hides whichever of the folder strip or tag row has no data, and appends the header
     * to the caption panel's extend area.
     */
    private void showRelatedHeaders(PictureData.SearchwordRelatedFoldersBrief brief, List<String> relatedWords) {
        if (brief == null || brief.total_folders <= 0) {
            if (relatedWords == null || relatedWords.isEmpty()) {
                return;
            }
        }
        this.captionPanel.hideToolbarSeperateLine();
        View header = LayoutInflater.from(this).inflate(R.layout.imagelist_related_headers, null);

        View folderContainer = header.findViewById(R.id.folder_container);

        if (brief != null && brief.total_folders > 0) {
            TextView tvFolders = folderContainer.findViewById(R.id.tv_folder_info);
            RelativeLayout folderLayout = folderContainer.findViewById(R.id.layout_folders);
            // The string resource is filled by replacing a literal "%d" token, not by
            // String.format.
            tvFolders.setText(getString(R.string.image_slide_cell_favorite_folders_count).replace("%d", String.valueOf(brief.total_folders)));
            // Caps the previews at six (indices 0 to 5). With three previews, count is 2 and the
            // loop visits 2, 1, 0; with none, count is -1 and the loop is skipped. Adding them in
            // reverse puts index 0 in last, on top of the stack.
            int count = Math.min(5, brief.preview_images.size() - 1);
            for (int i = count; i >= 0; --i) {
                ImageInfo info = brief.preview_images.get(i);
                View folderItemView = LayoutInflater.from(this).inflate(R.layout.photo_browse_cell_favorite_info_folder, null);
                ESImageView ivFolder = folderItemView.findViewById(R.id.iv_folder);
                if (info == null || info.attrs == null) {
                    ivFolder.setImageRemote(null);
                } else {
                    new ImageLoader(ivFolder, info.attrs.thumb_url, info.attrs.url).load();
                }
                // The view is added before its margin is set because, once inflated with a null
                // root, it only gets layout params when its parent assigns defaults. Index 2 sits
                // 64dp from the left.
                folderLayout.addView(folderItemView);
                // Preview images overlap, each shifted further to the right
                ((ViewGroup.MarginLayoutParams) folderItemView.getLayoutParams()).leftMargin = i * ESUtils.dip2px(32);
            }
            setOnClickListener(folderContainer, v -> onRelatedFolderClick(v));
            ESEventAnalyses.event("WordRalatedFolderShow", "source", entrySource);
        } else {
            folderContainer.setVisibility(View.GONE);
        }

        HorizontalScrollView scrollView = header.findViewById(R.id.tagsScrollView);
        if (relatedWords == null || relatedWords.isEmpty()) {
            scrollView.setVisibility(View.GONE);
        } else {
            scrollView.setScrollX(0);
            LinearLayout tagsLayout = scrollView.findViewById(R.id.tagsLinearLayout);
            tagsLayout.removeAllViews();
            // Only the first tag gets an 8dp left margin. Every tag has an 8dp right margin, so
            // the row starts 8dp in and each gap is 8dp.
            int leftMargin = ESUtils.dip2px(8);
            for (String tag : relatedWords) {
                TextView tv = new TextView(this);
                tv.setText(tag);
                tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                tv.setTextColor(getResources().getColor(com.obvito.lib.R.color.design_primary_text));
                tv.setBackgroundResource(com.obvito.lib.R.drawable.tagsview_item_bg);
                tv.setPadding(ESUtils.dip2px(8), ESUtils.dip2px(5), ESUtils.dip2px(8), ESUtils.dip2px(7));

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.setMargins(leftMargin,0, ESUtils.dip2px(8),0);
                tagsLayout.addView(tv, params);
                leftMargin = 0;
                ESUtils.setOnClickListener(tv, v ->{
                    onTagClick(tag, v);
                });
            }
        }
        this.captionPanel.addExtendView(header);
    }

    private void onRelatedFolderClick(View v) {
        ESEventAnalyses.event("WordRalatedFolderClick", "source", entrySource);
        SubLevelActivityManager.getInstance().start();
        SearchwordFoldersActivity.start(this, searchKey);
    }

    private void onTagClick(String tag, View v) {
        ESEventAnalyses.event("SearchApiSource", "SearchTags", "Click");
        SubLevelActivityManager.getInstance().start();
        // A tapped tag opens another instance of this activity, with the tag as both title and key
        // and "list-tags" as the ad sub-placement. The report placement and entry source carry
        // over.
        WebImageListActivity.launch(this, tag, tag, "list-tags", reportPlacement, entrySource);
    }

    /**
     * Does nothing once the queue is empty, so the last failed view stays on screen. Otherwise it
     * dismisses the current view before creating the next one for the same key.
     */
    private void loadNextSearchOrder() {
        if (searchOrders.isEmpty()) {
            return;
        }
        if (listView != null) {
            listView.dismiss();
        }
        String nextName = searchOrders.remove(0);
        currentSearchWord = nextName;
        listView = createListView(nextName, searchKey);
    }

    public static void launch(ESActivity activity, String title, String key, String adSubPlacement, int reportPlacement, String entrySource) {
        launchWithCategory(activity, title, key, adSubPlacement, reportPlacement, entrySource, null);
    }

    public static void launchWithCategory(ESActivity activity, String title, String key, String adSubPlacement, int reportPlacement, String entrySource, String recommendCategory) {
        // The extra keys written here must match the ones onCreate reads; recommendCategory may be
        // null.
        Intent intent = new Intent(ESApplicationHelper.getContext(), WebImageListActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("key", key);
        intent.putExtra("adSubPlacement", adSubPlacement);
        intent.putExtra("reportPlacement", reportPlacement);
        intent.putExtra("entrySource", entrySource);
        intent.putExtra("recommendCategory", recommendCategory);
        activity.startActivity(intent);
    }

    /**
     * The first back press while multi-select is on only leaves that mode, logging how many images
     * were selected, and returns true to consume the press. Only a later back press reaches super.
     */
    @Override
    protected boolean handlePanelBack() {
        if (listView.isMultiSelect()) {
            int selectedCount = listView.getSelectedImages().size();
            ESEventAnalyses.event("MultiShareCancel", "count", String.valueOf(selectedCount));
            listView.setMultiSelect(false);
            invalidateOptionsMenu();
            return true;
        }

        return super.handlePanelBack();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        title = intent.getStringExtra("title");
        searchKey = intent.getStringExtra("key");
        adSubPlacement = intent.getStringExtra("adSubPlacement");
        // A missing placement defaults to 0.
        reportPlacement = intent.getIntExtra("reportPlacement", 0);
        entrySource = intent.getStringExtra("entrySource");
        recommendCategory = intent.getStringExtra("recommendCategory");
        if (TextUtils.isEmpty(searchKey)) {
            return;
        }

        Map<String, String> params = AdViewHelper.getGenderParams();
        params.put("source", entrySource);
        ESEventAnalyses.event("WordSearch", params);
        // The second event is named by the entry source itself and carries gender plus
        // recommend-category params.
        if (!TextUtils.isEmpty(entrySource)) {
            Map<String, String> categoryParams = AdViewHelper.getGenderParams();
            AdViewHelper.addCategoryParams(categoryParams, recommendCategory);
            ESEventAnalyses.event(entrySource, categoryParams);
        }

        // The config list decides the fallback order; "hot" is the only order used when the config
        // gives none.
        searchOrders.addAll(ESConfig.getList("search.order"));
        if (searchOrders.isEmpty()) {
            searchOrders.add("hot");
        }

        contentLayout = new LinearLayout(this);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentPanel = new ESPanel(this);
        contentPanel.getRootView().addView(contentLayout);
        captionPanel = new ESCaptionPanel(contentPanel);
        setMainPanel(captionPanel);
        captionPanel.enableHideCaptionOnScroll(true);

        fromSearch = intent.getBooleanExtra("fromSearch", false);
        if (fromSearch) {
            View titleView = LayoutInflater.from(this).inflate(R.layout.webimagelist_titlebar, null);
            captionPanel.setCustomTitleView(titleView);
            TextView titleTv = titleView.findViewById(com.obvito.lib.R.id.tv_title);
            titleTv.setText(title);

            // The caller can tell the two exits apart by result code: 2 for the clear button, 1
            // for tapping the title text.
            setOnClickListener(R.id.clearButton, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(2);
                    finish();
                }
            });
            setOnClickListener(titleTv, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setResult(1);
                    finish();
                }
            });
        } else {
            captionPanel.setCaption(title);
            // The search shortcut appears only for activities not opened from search, and only
            // when AppConfig allows search.
            if(AppConfig.isSearchOpen()) {
                captionPanel.addToolbarRightButton(R.drawable.ic_search, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent serchIntent = new Intent(WebImageListActivity.this, SearchActivity.class);
                        startActivity(serchIntent);
                    }
                });
            }
        }

        listContainer = new RelativeLayout(this);
        // Zero height with weight 1 makes the list take whatever vertical space the banner and the
        // later bottom bar leave.
        contentLayout.addView(listContainer, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        loadNextSearchOrder();

        if (ESAdObject.isAdEnable("banner_imagelist")) {
            ESPanel adFrame = new ESBannerAdFrame(this, "banner_imagelist", adSubPlacement);
            // The banner frame is added hidden, after listContainer in contentLayout.
            adFrame.getRootView().setVisibility(View.GONE);
            contentPanel.addChild(adFrame, contentLayout);
        }

        // Only the report item is handled; any other item returns false so it is not consumed
        // here.
        captionPanel.addToolbarMenuButton(R.menu.web_imagelist, new ESCaptionPanel.ToolbarMenuListener() {
            @Override
            public boolean onItemSelected(MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.action_report) {
                    ReportHelper.report(WebImageListActivity.this, reportPlacement, searchKey, null);
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        searchHistory.release();
        if (socialShare != null) {
            socialShare.destroy();
            socialShare = null;
        }
        if (this.imageDownloader != null) {
            this.imageDownloader.cancel();
            this.imageDownloader = null;
        }
        // Pending follow data is uploaded before super.onDestroy, after the history and downloads
        // are released.
        FollowDataSource.INSTANCE.uploadIfPending();
        super.onDestroy();
    }

    /**
     * Runs its body once, guarded by loaded. It keeps at most the first six images (ten results
     * give six, four give four) for both the history record, stamped with server time, and the
     * bottom bar, which is inserted into contentLayout at index 1.
     */
    protected void onImagesLoaded(List<PictureItem> images) {
        if (loaded) {
            return;
        }
        loaded = true;
        invalidateOptionsMenu();
        List<PictureItem> indexImages = new ArrayList<>();
        for (PictureItem image : images) {
            indexImages.add(image);
            if (indexImages.size() >= 6) {
                break;
            }
        }
        searchHistory.addRecord(title, searchKey, indexImages, ESServerConnection.getServerTime());

        ImageListBottomBar bottomBar = new ImageListBottomBar(this, title, searchKey, indexImages);
        contentPanel.addChild(bottomBar, contentLayout, 1);

        // The reminder appears only at sub-level 0. While it shows, the status bar is black at 0.6
        // alpha (255 * 0.6 cast to int is 153), and it returns to opaque white when hidden.
        if (SubLevelActivityManager.getInstance().getCurrentLevel() == 0) {
            AdViewHelper.showCopyrightReminder(getMainPanel(), null, new ESReminderPanel.Listener() {
                @Override
                public void didHide() {
                    ESUtils.setStatusBarColor(WebImageListActivity.this, 0xffffffff);
                }

                @Override
                public void willShow() {
                    ESUtils.setStatusBarColor(WebImageListActivity.this, Color.argb((int) (255 * 0.6f), 0, 0, 0));
                }
            });
        }
    }

    /**
     * A non-static inner class, so its callbacks read and replace the activity's listView,
     * captionPanel and loaded state, and it passes the activity's recommendCategory to the search
     * frame.
     */
    private class WebImageListView extends SearchImageListFrame {
        public WebImageListView(Context context, String searchType, String searchKey, String sortOrder, int reportPlacement, String source) {
            super(context, searchType, searchKey, sortOrder, reportPlacement, source, WebImageListActivity.this.recommendCategory);
        }

        @Override
        protected void onItemSelected(PictureItem item) {
            super.onItemSelected(item);
            WebImageListActivity.this.invalidateOptionsMenu();
        }

        @Override
        protected void onPositionReached() {
            captionPanel.showToolbar(true);
        }

        /**
         * Swaps itself for a new view that searches the related word with the same search type,
         * preset with the related tags. This replacement does not consume an entry from
         * searchOrders.
         */
        @Override
        protected void onRelatedWordsFound(String relatedWord, List<String> relatedWords) {
            if (WebImageListActivity.this.hiddenContainer != null) {
                WebImageListActivity.this.hiddenContainer.setVisibility(View.GONE);
            }
            dismiss();
            WebImageListActivity.this.listView = createListView(searchType, relatedWord);
            WebImageListActivity.this.listView.setPresetTags(relatedWords);
        }

        /**
         * Returns the superclass's selectedItems list itself; handlePanelBack reads only its size.
         */
        List<PictureItem> getSelectedImages() {
            return selectedItems;
        }

        @Override
        public void onLoadFailed(Exception e) {
            super.onLoadFailed(e);
            // Fall back to the next configured search order until one loads
            if (!WebImageListActivity.this.loaded) {
                loadNextSearchOrder();
            }
        }

        @Override
        public void onLoadSuccess(List<PictureItem> images, boolean dataEnd) {
            super.onLoadSuccess(images, dataEnd);
            // The offset is the caption bar height plus 62dp when related folders exist and 48dp
            // when related words exist, matching the header rows showRelatedHeaders adds. A
            // caption of 56dp with both rows gives 56 + 62 + 48 = 166dp, converted to pixels.
            // Headers are shown on every such load, while onImagesLoaded acts only the first time.
            if (pageCount > 0) {
                int offset = captionPanel.getCaptionBarHeight();
                if (searchDataSource.getRelatedFolders() != null && searchDataSource.getRelatedFolders().total_folders > 0) {
                    offset += ESUtils.dip2px(62);
                }
                if (relatedWords != null && !relatedWords.isEmpty()) {
                    offset += ESUtils.dip2px(48);
                }
                setSwipeOffset(offset);
                showRelatedHeaders(searchDataSource.getRelatedFolders(), relatedWords);
                onImagesLoaded(images);
            }
        }
    }
}
