/*
 * Holds one search history entry: the word, the key, the update time and a short list of
 * thumbnails, each with a url, width and height. An entry can be built from picture items, from a
 * server JSON array or from a database row. thumbsToJson writes the thumbs back as the JSON kept
 * in the searchResult column.
 */
package com.obvito.pics.search;

import android.database.Cursor;
import android.text.TextUtils;

import com.obvito.pics.data.PictureItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchItem {

    /**
     * Used as a cap in several places: thumbsToJson writes at most 4 thumbs, parseThumbs reads at
     * most 6 (4 + 2), and SearchHistoryDb compares picture counts against it.
     */
    static final int SEARCH_THUMB_MIN_COUNT = 4;

    public final String searchWord;
    public final String searchKey;
    public final long updateTime;
    public List<ThumbImage> thumbs = new ArrayList<>();

    public static class ThumbImage {
        private ThumbImage(String url, int width, int height) {
            this.url = url;
            this.width = width;
            this.height = height;
        }
        public final String url;
        public final int width, height;
    }

    /**
     * Keeps only the first six pictures, so 10 pictures give 6 thumbs; their sizes are not
     * checked.
     */
    public SearchItem(String searchWord, String searchKey, List<PictureItem> pictureItems, long updateTime) {
        this.searchWord = searchWord;
        this.searchKey = searchKey;
        this.updateTime = updateTime;
        int count = 0;
        for (PictureItem pictureItem : pictureItems) {
            this.thumbs.add(new ThumbImage(pictureItem.getThumbUrl(), pictureItem.thumbWidth, pictureItem.thumbHeight));
            ++count;
            if (count >= 6) {
                break;
            }
        }
    }

    /**
     * From server JSON, entries that are not objects, or that have an empty url or a width or
     * height of zero or less, are dropped, with no limit on the count.
     */
    public SearchItem(String tag, String keyword, JSONArray imagesJson, long updateTime) {
        this.searchWord = tag;
        this.searchKey = keyword;
        this.updateTime = updateTime;
        for (int j = 0; j < imagesJson.length(); j++) {
            JSONObject imageJson = imagesJson.optJSONObject(j);
            if (imageJson == null) {
                continue;
            }
            String url = imageJson.optString("url");
            int width = imageJson.optInt("width");
            int height = imageJson.optInt("height");
            if (!TextUtils.isEmpty(url) && width > 0 && height > 0) {
                this.thumbs.add(new ThumbImage(url, width, height));
            }
        }
    }

    /**
     * The thumbs are read through parseThumbs, so one row gives at most six of them, and JSON that
     * fails to parse gives none.
     */
    public SearchItem(Cursor cursor) {
        searchWord = cursor.getString(cursor.getColumnIndex("searchWord"));
        searchKey = cursor.getString(cursor.getColumnIndex("searchKey"));
        updateTime = cursor.getLong(cursor.getColumnIndex("updateTime"));
        cursor.getInt(cursor.getColumnIndex("deleted"));
        String searchResultStr = cursor.getString(cursor.getColumnIndex("searchResult"));
        thumbs.addAll(parseThumbs(searchResultStr));
    }

    /**
     * Unlike the JSON constructor, this does not check urls or sizes. A string that fails to parse
     * throws inside the try, is printed, and gives back whatever was collected, which is an empty
     * list when the array itself cannot be built.
     */
    public static List<ThumbImage> parseThumbs(String jsonStr) {
        List<ThumbImage> thumbImages = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(jsonStr);
            for (int i = 0; i < jsonArray.length() && i < SEARCH_THUMB_MIN_COUNT + 2; i++) {
                JSONObject imageJson = jsonArray.optJSONObject(i);
                if (imageJson == null) {
                    continue;
                }
                String url = imageJson.optString("url");
                int width = imageJson.optInt("width");
                int height = imageJson.optInt("height");
                thumbImages.add(new ThumbImage(url, width, height));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return thumbImages;
    }

    /**
     * Stops after four thumbs are written; a thumb whose put throws is left out and not counted.
     */
    public JSONArray thumbsToJson() {
        JSONArray mostArray = new JSONArray();
        int thumbCount = 0;
        for (ThumbImage thumbImage : thumbs) {
            JSONObject imageJson = new JSONObject();
            try {
                imageJson.put("url", thumbImage.url);
                imageJson.put("width", thumbImage.width);
                imageJson.put("height", thumbImage.height);
                mostArray.put(imageJson);
                thumbCount++;
                if (thumbCount >= SEARCH_THUMB_MIN_COUNT) {
                    break;
                }
            } catch (JSONException e) {
            }
        }
        return mostArray;
    }

}
