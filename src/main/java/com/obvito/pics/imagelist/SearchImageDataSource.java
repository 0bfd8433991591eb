/*
 * Loads search images for one keyword a page at a time, from a source whose URL, field mapping,
 * JSON array path, headers, cache key and text replacements come from the
 * search/source/<searchType> config. The "hot" type uses the pics.query server API, sends a JSON
 * request and pages by page number; other types fill <%=word%> and <%=page%> into a configured URL
 * and page by item offset. Parsed items are dropped if reported or from blocked sites, then
 * shuffled. handleResponse does not deliver at once but hands delivery to loadOperation, so it can
 * wait for the related-folders lookup that loadRelatedFolders starts, which a 3000 ms timer marks
 * done.
 */
package com.obvito.pics.imagelist;

import android.os.Handler;
import android.text.TextUtils;

import app.pic.sync.ServerRequest;

import com.obvito.lib.app.ESConfig;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.connection.ESApiConnection;
import com.obvito.lib.connection.ESHttpConnection;
import com.obvito.lib.data.ESUrlJsonDataSource;
import com.obvito.lib.utils.ESAtomicOperation;
import com.obvito.lib.utils.ESMapUtils;
import com.obvito.lib.utils.ESUtils;
import com.obvito.pics.data.PictureApi;
import com.obvito.pics.data.PictureData;
import com.obvito.pics.data.PictureItem;
import com.obvito.pics.data.ReportDatabase;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ads.ui.WordFilter;

public class SearchImageDataSource extends ESUrlJsonDataSource<PictureItem> {

    /**
     * The keyword is filled in by loadData; the <%=page%> placeholder stays until getUrl fills it
     * for each request.
     */
    private String requestUrl;
    private Map<String, Object> sourceConfig;
    private Map<String, String> fieldMapping;

    protected String searchType = "hot";
    protected final String keyword;
    protected final String imageType;
    protected final String sourceTag;
    /**
     * A page number for "hot" and an item offset otherwise. parseItems advances it and resetPage
     * sets it back to 0.
     */
    private int pageIndex = 0;
    private PictureData.SearchwordRelatedFoldersBrief relatedFolders;
    /**
     * Starts with only the images condition; loadRelatedFolders adds the folders condition.
     */
    private ESAtomicOperation loadOperation = new ESAtomicOperation(new String[]{"OPERATION_LOAD_IMAGES"});


    public SearchImageDataSource(String keyword, String imageType, String sourceTag) {
        this.keyword = keyword;
        this.imageType = imageType;
        this.sourceTag = sourceTag;
    }

    /**
     * The base class handleResponse, reached only through the runnable that loadOperation finishes
     * with.
     */
    private void deliverImages(JSONObject jsonObject, boolean success) {
        super.handleResponse(jsonObject, success);
    }

    /**
     * Removal goes through Iterator.remove so the loop doesn't throw
     * ConcurrentModificationException; the list is changed in place and must be mutable.
     */
    public static void removeBlockedByUrl(List<PictureItem> items) {
        for (Iterator<PictureItem> iter = items.iterator(); iter.hasNext(); ) {
            PictureItem item = iter.next();
            if (WordFilter.isBlockedSite(item.getUrl())) {
                iter.remove();
            }
        }
    }

    public static void removeByContentRules(List<PictureItem> items) {
        // A new ReportDatabase per call; items whose URL path is reported are removed.
        ReportDatabase database = new ReportDatabase();
        for (Iterator<PictureItem> iter = items.iterator(); iter.hasNext(); ) {
            if (database.isReported(iter.next().getUrlPath())) {
                iter.remove();
            }
        }
    }

    private boolean isHotSearch() {
        return TextUtils.equals(searchType, "hot");
    }

    private void onRelatedFoldersLoaded(PictureData.SearchwordRelatedFoldersBrief brief) {
        this.relatedFolders = brief;
        // A total_folders of 0 or less counts as no folders, so getRelatedFolders returns null
        // when there are none and also before the brief arrives.
        if (this.relatedFolders != null && this.relatedFolders.total_folders <= 0) {
            this.relatedFolders = null;
        }
        this.loadOperation.setDone("OPERATION_LOAD_FOLDERS");
    }

    // 不再等待文件夹结果，图片数据可以先返回
    private void markFoldersLoaded() {
        loadOperation.setDone("OPERATION_LOAD_FOLDERS");
    }

    private void logConnectionResult(boolean success) {
        if (success) {
            ESEventAnalyses.event("SearchApi_" + searchType, "connection", "succ");
        } else {
            ESEventAnalyses.event("SearchApi_" + searchType, "connection", "fail");
        }
    }

    public void loadRelatedFolders() {
        // The condition is added before the lookup starts so image delivery waits for it. new
        // Handler() binds to the calling thread's Looper, so this must run on a thread that has
        // one.
        loadOperation.addCondition("OPERATION_LOAD_FOLDERS");
        PictureApi.loadSearchwordFoldersBrief(this.keyword, 5, brief -> onRelatedFoldersLoaded(brief));
        new Handler().postDelayed(() -> markFoldersLoaded(), 3000);
    }

    public PictureData.SearchwordRelatedFoldersBrief getRelatedFolders() {
        return relatedFolders;
    }

    public void resetPage() {
        pageIndex = 0;
    }

    public void setSearchType(String searchType) {
        this.searchType = searchType;
    }

    @Override
    protected List<PictureItem> parseItems(JSONArray array) {
        // When isRestrictedText(keyword) is true, no items are returned and pageIndex does not move.
        if (WordFilter.isRestrictedText(keyword)) {
            return new ArrayList<>();
        }
        List<PictureItem> pictureItems = super.parseItems(array);
        // 热门接口按页码翻页，其他接口按条目偏移翻页
        if (isHotSearch()) {
            pageIndex += 1;
        } else {
            pageIndex += pictureItems.size();
        }
        removeByContentRules(pictureItems);
        removeBlockedByUrl(pictureItems);
        // Shuffled after filtering, so order is mixed within one page only, not across pages.
        Collections.shuffle(pictureItems);
        return pictureItems;
    }

    @Override
    protected boolean isDataFinished(JSONObject json) {
        if (isHotSearch()) {
            // Other types always answer false, so only the hot source can end paging through this
            // check.
            return json.optBoolean("is_data_finished");
        } else {
            return false;
        }
    }

    @Override
    public void loadData() {
        // Hot overrides the configured URL with pics.query, defaults the array node to
        // "data.items" and, if no mapping is configured, maps each of the nine fields to the JSON
        // key with the same name.
        sourceConfig = ESConfig.getMap("search", "source", searchType);
        String apiUrl = ESMapUtils.getString(sourceConfig, "url");
        fieldMapping = ESMapUtils.getMap(sourceConfig, "field");
        String arrayNode = ESMapUtils.getString(sourceConfig, "array_node");
        if (TextUtils.equals(searchType, "hot")) {
            apiUrl = ServerRequest.getServerApi("pics.query");
            arrayNode = ESUtils.ifEmpty(arrayNode, "data.items");
            if (fieldMapping.isEmpty()) {
                String mappingList[] = {"title", "from_url", "url", "width", "height", "thumb_url", "thumb_width", "thumb_height", "pop_sum"};
                for (String value : mappingList) {
                    fieldMapping.put(value, value);
                }
            }
        }
        // The keyword is URL-encoded before it replaces <%=word%>, so spaces and symbols don't
        // break the URL.
        requestUrl = apiUrl.replace("<%=word%>", URLEncoder.encode(keyword));
        setDataArrayNodeName(arrayNode);
        Map<String, String> headerMap = ESMapUtils.getMap(sourceConfig, "header");
        if (headerMap != null && !headerMap.isEmpty()) {
            setConnectionHeaders(headerMap);
        }
        // The cache lifetime is 0 when the config has no such entry.
        int newCacheMinutes = ESConfig.getInteger(0, "DiskCache", "CacheMinutes", "WebImageList");
        setCacheMinutes(newCacheMinutes);
        setConnectionTimeout(30000);
        super.loadData();
    }

    @Override
    protected ESHttpConnection createConnection() {
        if (isHotSearch()) {
            // Hot requests send keyword, the current pageIndex and imageType as JSON, and the
            // connection logs success or failure under "SearchApi_<type>".
            JSONObject pathParams = new JSONObject(new LinkedHashMap<>());
            try {
                pathParams.put("keyword", keyword);
                pathParams.put("page", pageIndex);
                pathParams.put("image_type", imageType);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ESApiConnection connection = new ESApiConnection(requestUrl, pathParams, true);
            connection.setFinishedListenerOnCallerThread(success -> logConnectionResult(success));
            return connection;
        } else {
            return super.createConnection();
        }
    }

    @Override
    protected String getCacheKey(String url) {
        if (isHotSearch()) {
            // Example: keyword "cat", pageIndex 2, imageType "all", no configured key gives url +
            // "?epics-keyword-pics-hot-query-v1:keyword=cat&page=2". Any other image type adds
            // "&image_type=<type>".
            String cacheKey = ESUtils.ifEmpty(ESMapUtils.getString(sourceConfig, "cache_key"), "epics-keyword-pics-hot-query-v1");
            cacheKey = url + "?" + cacheKey + ":keyword=" + keyword + "&page=" + pageIndex;
            if (!TextUtils.equals(imageType, "all")) {
                cacheKey += "&image_type=" + imageType;
            }
            return cacheKey;
        } else {
            // The base result is ignored, and the URL itself is the cache key.
            super.getCacheKey(url);
            return url;
        }
    }

    @Override
    protected String getUrl() {
        // Example: a requestUrl ending in "&p=<%=page%>" with pageIndex 60 gives "&p=60".
        return requestUrl.replace("<%=page%>", String.valueOf(pageIndex));
    }

    @Override
    protected JSONObject parseJSON(String data) {
        // Each configured pair is a regex and its replacement, applied in order to the output of
        // the one before. Entries without exactly two elements are skipped.
        List<List<String>> replaceList = ESMapUtils.getList(sourceConfig, "replace");
        if (replaceList != null) {
            for (List<String> replace : replaceList) {
                if (replace.size() == 2) {
                    data = data.replaceAll(replace.get(0), replace.get(1));
                }
            }
        }
        return super.parseJSON(data);
    }

    @Override
    protected void handleResponse(JSONObject jsonObject, boolean success) {
        // The runnable is set on each response, then the images condition is marked done, so
        // delivery happens once the folders condition is done as well.
        loadOperation.setFinishedRunnable(() -> deliverImages(jsonObject, success));
        loadOperation.setDone("OPERATION_LOAD_IMAGES");
    }

    @Override
    protected PictureItem parseItem(JSONObject jsonObject) {
        PictureItem item = new PictureItem();
        item.parseMapped(jsonObject, fieldMapping);
        // Items missing required data are returned as null; the rest are tagged with the keyword
        // and sourceTag.
        if (item.isIncomplete()) {
            return null;
        }
        item.searchWord = keyword;
        item.setTag(sourceTag);
        return item;
    }

}
