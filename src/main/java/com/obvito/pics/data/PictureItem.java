/*
 * Models one picture: thumbnail and full URLs, relative low and medium file paths on the image
 * server, pixel sizes, title, source page and search metadata. Items are filled from the attrs
 * JSON in a cursor row, from server JSON, from JSON read through a configurable key mapping, from
 * an ImageInfo, or by copying. The parse paths pick the thumbnail from middle_url, then low_url,
 * then thumb_url and apply the configured thumbnail conversions, and convertStandardUrl may
 * rewrite or blank the full URL by ESConfig rules. toJson writes the keys parseJson reads, and
 * markProcessed records per-side processed and GIF flags.
 */
package com.obvito.pics.data;

import android.database.Cursor;
import android.text.TextUtils;

import com.obvito.lib.app.ESConfig;
import com.obvito.lib.utils.ESJSONUtils;
import com.obvito.lib.utils.ESMapUtils;
import com.obvito.lib.utils.ESUtils;

import java.net.URLDecoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PictureItem {
    private String thumbUrl;
    private String url;
    private String lowFile;
    private String mediumFile;
    public String title;
    public String fromUrl;

    public String searchWord;

    // server data additional
    public JSONArray tags;
    public int popSum;
    public String tag;
    // GIF图片的webURL若以“.gif”结尾，则该URL为webGIF类型
    private boolean urlGif;
    private boolean thumbGif;
    /**
     * Set only by markProcessed and never cleared; the copy constructor does not carry them.
     */
    private boolean urlProcessed;
    private boolean thumbProcessed;

    public int width;// 原图实际的宽度，0表示该值未设置
    public int height;// 原图实际的高度，0表示该值未设置
    public int thumbWidth;// 缩略图的宽度，0表示该值未设置
    public int thumbHeight;// 缩略图的高度，0表示该值未设置

    public static String stripHostPrefix(String url) {
        int start = url.indexOf("://");
        if (start >= 0) {
            url = url.substring(start + 3);
            start = url.indexOf('.');
            if (start >= 0) {
                url = url.substring(start + 1);
            }
        }

        return url;
    }


    /**
     * Image server prefix shared by all items, read from ESConfig on first use and looked up again
     * while it is null.
     */
    private static String serverHost;

    private static String getImageServer() {
        if (null == serverHost) {
            serverHost = ESConfig.getString("server-api.images");
        }
        return serverHost;
    }

    /**
     * Applies each configured [from, to] pair as a literal replace, in list order, so a later pair
     * also sees text produced by an earlier one. Entries that are not exactly two elements are
     * skipped.
     */
    private String convertThumbnail(String item) {
        List<List<String>> convList = ESConfig.getList("search.thumbnail_conversion");
        for (List<String> list : convList) {
            if (list.size() != 2) {
                continue;
            }
            item = item.replace(list.get(0), list.get(1));
        }
        return item;
    }

    /**
     * A null attrs leaves every field unchanged. Missing keys read as "" or 0 through optString
     * and optInt, so an absent middle_url falls back to low_url, then to thumb_url.
     */
    private void readAttrs(JSONObject attrs) {
        if (attrs == null) {
            return;
        }
        title = attrs.optString("title");
        fromUrl = attrs.optString("from_url");
        thumbUrl = attrs.optString("middle_url");// incoming data use this key as thumb url
        if (TextUtils.isEmpty(thumbUrl)) {
            thumbUrl = attrs.optString("low_url");
        }
        if (TextUtils.isEmpty(thumbUrl)) {
            thumbUrl = attrs.optString("thumb_url");// incoming data use this key as thumb url
        }
        thumbUrl = convertThumbnail(thumbUrl);
        url = attrs.optString("url");
        lowFile = attrs.optString("low_file");
        mediumFile = attrs.optString("medium_file");

        width = attrs.optInt("width");
        height = attrs.optInt("height");
        thumbWidth = attrs.optInt("thumb_width");
        thumbHeight = attrs.optInt("thumb_height");
        // This must run after mediumFile is read, because convertStandardUrl may blank it and an
        // earlier call would be overwritten.
        convertStandardUrl();
    }

    /**
     * An empty url is left alone. A url containing any disabled substring is blanked together with
     * mediumFile. Otherwise, if a conversion marker is configured, the url is replaced by the
     * decoded value that follows the marker.
     */
    private void convertStandardUrl() {
        if (TextUtils.isEmpty(url)) {
            return;
        }

        List<String> list = ESConfig.getList("search.standard_img_disable");
        for (String substring : list) {
            if (url.contains(substring)) {
                url = mediumFile = "";
                return;
            }
        }

        String identifier = ESConfig.getString("search.standard_img_convert");
        if (!TextUtils.isEmpty(identifier)) {
            int index = url.indexOf(identifier);
            // A marker at index 0 is ignored. Example: with marker "u=", "p?u=a%2Fb&x=1" is cut at
            // the next '&' to "a%2Fb", then decoded to "a/b". Without a following '&', the rest of
            // the string is taken.
            if (index > 0) {
                index += identifier.length();
                int index2 = url.indexOf('&', index);
                if (index2 > 0) {
                    url = url.substring(index, index2);
                } else {
                    url = url.substring(index);
                }
                url = URLDecoder.decode(url);
                mediumFile = "";
            }
        }
    }

    /**
     * Sizes are always written, even when 0; URLs and file paths only when non-empty. Each put has
     * its own guard, so one failure does not drop the other keys. The thumbnail goes under
     * thumb_url, which readAttrs accepts as its last fallback.
     */
    public JSONObject toAttrsJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("title", title);
        } catch (JSONException e) {
        }
        try {
            jsonObject.put("from_url", fromUrl);
        } catch (JSONException e) {
        }

        if (!TextUtils.isEmpty(thumbUrl)) {
            try {
                jsonObject.put("thumb_url", thumbUrl);
            } catch (JSONException e) {
            }
        }
        if (!TextUtils.isEmpty(url)) {
            try {
                jsonObject.put("url", url);
            } catch (JSONException e) {
            }
        }
        try {
            jsonObject.put("width", width);
        } catch (JSONException e) {
        }
        try {
            jsonObject.put("height", height);
        } catch (JSONException e) {
        }
        try {
            jsonObject.put("thumb_width", thumbWidth);
        } catch (JSONException e) {
        }
        try {
            jsonObject.put("thumb_height", thumbHeight);
        } catch (JSONException e) {
        }
        if (!TextUtils.isEmpty(lowFile)) {
            try {
                jsonObject.put("low_file", lowFile);
            } catch (JSONException e) {
            }
        }
        if (!TextUtils.isEmpty(mediumFile)) {
            try {
                jsonObject.put("medium_file", mediumFile);
            } catch (JSONException e) {
            }
        }
        return jsonObject;
    }

    public String getUrlPath() {
        return stripHostPrefix(getUrl());
    }

    /**
     * Concatenates the server prefix and the path with no separator added, so prefix "S/" and
     * "f.jpg" give "S/f.jpg". An unset path gives "" rather than the bare server.
     */
    public String getLowFileUrl() {
        if (TextUtils.isEmpty(lowFile)) {
            return "";
        }
        return getImageServer() + lowFile;
    }

    public String getMediumFileUrl() {
        if (TextUtils.isEmpty(mediumFile)) {
            return "";
        }
        return getImageServer() + mediumFile;
    }

    public String getThumbUrl() {
        return ESUtils.ifNull(thumbUrl, "");
    }

    public String getUrl() {
        return ESUtils.ifNull(url, "");
    }

    /**
     * searchWord is set first, so attrs text that fails to parse is only logged and leaves the
     * attribute fields as they were.
     */
    public void readCursor(Cursor cursor) {
        searchWord = cursor.getString(cursor.getColumnIndex("searchWord"));

        String text = cursor.getString(cursor.getColumnIndex("attrs"));
        try {
            JSONObject attrs = new JSONObject(text);
            readAttrs(attrs);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * json must be non-null. A missing pic_attrs leaves the attribute fields unchanged, while tags
     * becomes null and popSum 0 when their keys are absent.
     */
    public void parseJson(JSONObject json) {
        JSONObject attrs = json.optJSONObject("pic_attrs");
        readAttrs(attrs);
        searchWord = json.optString("search_word");
        tags = json.optJSONArray("tags");
        popSum = json.optInt("pop_sum");
    }

    /**
     * mapping goes from a target field name to a source spec. Each spec is resolved into a string
     * in map, then the fields are read back from map by target name. A plain spec is a json key. A
     * spec ending in "*1000" multiplies that key's number by 1000. A list ["date", key, format]
     * parses the key's text with that format into epoch milliseconds. A failed parse, or a list of
     * another shape, stores "".
     */
    public void parseMapped(JSONObject json, Map<String, String> mapping) {
        Map<String, Object> map = new HashMap<String, Object>();
        for (Map.Entry<String, String> entryMap : mapping.entrySet()) {
            Object v = entryMap.getValue();
            String value = "";
            if (v instanceof List<?>) {
                // date mapping: ["date", json key, date format]
                List<?> params = (List<?>) v;
                if (params.size() == 3 && TextUtils.equals((CharSequence) params.get(0), "date")) {
                    String dateString = ESJSONUtils.optString(json, String.valueOf(params.get(1)));
                    SimpleDateFormat formatter = new SimpleDateFormat((String) params.get(2));
                    try {
                        Date d = formatter.parse(dateString);
                        long time = d.getTime();
                        value = String.valueOf(time);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                String vString = String.valueOf(v);
                if (vString.endsWith("*1000")) {
                    String s = vString.substring(0, vString.length() - 5);
                    s = ESJSONUtils.optString(json, s);
                    // e.g. "1500" gives "1500000". A missing or non-numeric value leaves "", as an
                    // unparsable date does.
                    try {
                        long l = Long.parseLong(s) * 1000;
                        value = String.valueOf(l);
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                } else {
                    value = ESJSONUtils.optString(json, vString);
                }
            }
            map.put(entryMap.getKey(), value);
        }

        title = ESMapUtils.getString(map, "title");
        fromUrl = ESMapUtils.getString(map, "from_url");
        thumbUrl = ESMapUtils.getString(map, "middle_url");// incoming data use this key as thumb url
        if (TextUtils.isEmpty(thumbUrl)) {
            thumbUrl = ESMapUtils.getString(map, "low_url");
        }
        if (TextUtils.isEmpty(thumbUrl)) {
            thumbUrl = ESMapUtils.getString(map, "thumb_url");// incoming data use this key as thumb url
        }
        thumbUrl = convertThumbnail(thumbUrl);
        // lowFile and mediumFile are not read here, so the file URL getters keep whatever was set
        // before.
        url = ESMapUtils.getString(map, "url");
        width = ESMapUtils.getInteger(map, 0, "width");
        height = ESMapUtils.getInteger(map, 0, "height");
        thumbWidth = ESMapUtils.getInteger(map, 0, "thumb_width");
        thumbHeight = ESMapUtils.getInteger(map, 0, "thumb_height");

        searchWord = ESMapUtils.getString(map, "searchWord");
        popSum = ESMapUtils.getInteger(map, 0, "pop_sum");
        convertStandardUrl();
    }

    /**
     * True after markProcessed(true, true), or when the URL ends in ".gif" in any case, e.g.
     * "A.GIF".
     */
    public boolean isUrlGif() {
        return urlGif || getUrl().toLowerCase().endsWith(".gif");
    }

    public boolean isThumbGif() {
        return thumbGif || getThumbUrl().toLowerCase().endsWith(".gif");
    }

    public boolean isUrlOnServer() {
        String url = getUrl();
        return url.startsWith(getImageServer());
    }

    public boolean isThumbOnServer() {
        String url = getThumbUrl();
        return url.startsWith(getImageServer());
    }

    public boolean isGif() {
        return isThumbGif() || isUrlGif();
    }

    public boolean isProcessed() {
        return isUrlProcessed() || isThumbProcessed();
    }

    /**
     * Example: with both URLs set but thumbWidth 0, the item is still incomplete. One non-empty
     * URL is enough, as long as all four sizes are positive.
     */
    public boolean isIncomplete() {
        return (TextUtils.isEmpty(thumbUrl) && TextUtils.isEmpty(url)) || width <= 0 || height <= 0 || thumbWidth <= 0
                || thumbHeight <= 0;
    }

    public boolean isThumbProcessed() {
        return thumbProcessed;
    }

    public boolean isUrlProcessed() {
        return urlProcessed;
    }

    public PictureItem() {

    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    /**
     * Sets the processed flag for one side only and replaces that side's GIF flag with isGif;
     * nothing here resets either flag.
     */
    public void markProcessed(boolean isUrl, boolean isGif) {
        if (isUrl) {
            this.urlProcessed = true;
            urlGif = isGif;
        } else {
            this.thumbProcessed = true;
            thumbGif = isGif;
        }
    }

    /**
     * tags, tag and the processed and GIF flags are not written; toString returns this JSON.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("pic_attrs", toAttrsJson());
            jsonObject.put("search_word", searchWord);
            jsonObject.put("pop_sum", popSum);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jsonObject;
    }

    /**
     * tags is shared with p, not copied, and the processed and GIF flags start false.
     */
    public PictureItem(PictureItem p) {
        thumbUrl = p.thumbUrl;
        url = p.url;
        lowFile = p.lowFile;
        mediumFile = p.mediumFile;
        width = p.width;
        height = p.height;
        thumbWidth = p.thumbWidth;
        thumbHeight = p.thumbHeight;
        title = p.title;
        fromUrl = p.fromUrl;
        searchWord = p.searchWord;
        tags = p.tags;
        popSum = p.popSum;
        tag = p.tag;
    }

    /**
     * Only the full URL goes through convertStandardUrl; the thumbnail is kept as given, without
     * the configured conversions.
     */
    public PictureItem(String thumbUrl, String url) {
        this.thumbUrl = thumbUrl;
        this.url = url;
        convertStandardUrl();
    }

    /**
     * info must be non-null. With null attrs, only searchWord is set.
     */
    public PictureItem(ImageInfo info) {
        if (null != info.attrs) {
            title = info.attrs.title;
            thumbUrl = info.attrs.thumb_url;
            url = info.attrs.url;
            lowFile = info.attrs.low_file;
            mediumFile = info.attrs.medium_file;
            fromUrl = info.attrs.from_url;
            width = info.attrs.width;
            height = info.attrs.height;
            thumbWidth = info.attrs.thumb_width;
            thumbHeight = info.attrs.thumb_height;
            convertStandardUrl();
        }
        searchWord = info.search_word;
    }
}
