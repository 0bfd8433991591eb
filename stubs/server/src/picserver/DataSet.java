package picserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The pictures the server knows (data/pictures.json) and the JSON shapes the app reads them in.
 * Picture files are solid-colour PNGs made from each picture's colour when the data set loads:
 * images/<id>.png (full size), images/<id>_m.png (half size), images/<id>_t.png (240 wide).
 */
final class DataSet {
    static final int THUMB_WIDTH = 240;

    static final class Picture {
        String id;
        String title;
        String keyword;
        String category;
        List<String> tags = new ArrayList<>();
        int width;
        int height;
        String color;
        String source;
        int basePop;

        int thumbWidth() {
            return THUMB_WIDTH;
        }

        int thumbHeight() {
            return Math.max(1, height * THUMB_WIDTH / width);
        }
    }

    final List<String> categories = new ArrayList<>();
    final List<Picture> pictures = new ArrayList<>();
    final Map<String, Picture> byId = new LinkedHashMap<>();
    /** keyword -> its pictures, in data set order. */
    final Map<String, List<Picture>> byKeyword = new LinkedHashMap<>();
    /** file name under images/ -> PNG bytes. */
    final Map<String, byte[]> images = new LinkedHashMap<>();
    /** The game centre's games {id, name, icon (a file under images/), publicity}. */
    final List<JsonObject> games = new ArrayList<>();

    static DataSet load(Path file) throws IOException {
        JsonObject root = JsonParser.parseString(new String(Files.readAllBytes(file), StandardCharsets.UTF_8)).getAsJsonObject();
        DataSet set = new DataSet();
        for (JsonElement c : root.getAsJsonArray("categories")) {
            set.categories.add(c.getAsString());
        }
        for (JsonElement e : root.getAsJsonArray("pictures")) {
            JsonObject o = e.getAsJsonObject();
            Picture p = new Picture();
            p.id = o.get("id").getAsString();
            p.title = o.get("title").getAsString();
            p.keyword = o.get("keyword").getAsString();
            p.category = o.get("category").getAsString();
            for (JsonElement t : o.getAsJsonArray("tags")) {
                p.tags.add(t.getAsString());
            }
            p.width = o.get("width").getAsInt();
            p.height = o.get("height").getAsInt();
            p.color = o.get("color").getAsString();
            p.source = o.get("source").getAsString();
            p.basePop = o.has("pop_sum") ? o.get("pop_sum").getAsInt() : 0;
            set.pictures.add(p);
            set.byId.put(p.id, p);
            set.byKeyword.computeIfAbsent(p.keyword, k -> new ArrayList<>()).add(p);
            set.images.put(p.id + ".png", Png.solid(p.width, p.height, p.color));
            set.images.put(p.id + "_m.png", Png.solid(Math.max(1, p.width / 2), Math.max(1, p.height / 2), p.color));
            set.images.put(p.id + "_t.png", Png.solid(p.thumbWidth(), p.thumbHeight(), p.color));
        }
        if (root.has("games")) {
            for (JsonElement g : root.getAsJsonArray("games")) {
                set.games.add(g.getAsJsonObject());
            }
        }
        return set;
    }

    List<String> keywords() {
        return new ArrayList<>(byKeyword.keySet());
    }

    /**
     * What PictureItem.stripHostPrefix makes of a URL: the text after "://" and after the first
     * '.' of the rest. The app sends this as pic_key.
     */
    static String stripHostPrefix(String url) {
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
     * The data set picture a pic_key (or a picture URL) points at, or null.
     */
    Picture fromKey(String key) {
        if (key == null) {
            return null;
        }
        int i = key.lastIndexOf("images/");
        if (i < 0) {
            return null;
        }
        String name = key.substring(i + "images/".length());
        int end = name.indexOf('_');
        if (end < 0) {
            end = name.indexOf('.');
        }
        return byId.get(end < 0 ? name : name.substring(0, end));
    }

    String url(String base, Picture p) {
        return base + "/images/" + p.id + ".png";
    }

    String thumbUrl(String base, Picture p) {
        return base + "/images/" + p.id + "_t.png";
    }

    String picKey(String base, Picture p) {
        return stripHostPrefix(url(base, p));
    }

    /** pic_attrs / attrs as PictureItem.readAttrs reads them. */
    JsonObject attrs(String base, Picture p) {
        JsonObject o = new JsonObject();
        o.addProperty("title", p.title);
        o.addProperty("from_url", base + "/" + p.source);
        o.addProperty("thumb_url", thumbUrl(base, p));
        o.addProperty("url", url(base, p));
        o.addProperty("width", p.width);
        o.addProperty("height", p.height);
        o.addProperty("thumb_width", p.thumbWidth());
        o.addProperty("thumb_height", p.thumbHeight());
        o.addProperty("low_file", "images/" + p.id + "_t.png");
        o.addProperty("medium_file", "images/" + p.id + "_m.png");
        return o;
    }

    /** A list item as PictureItem.parseJson reads it. */
    JsonObject listItem(String base, Picture p, int pop) {
        JsonObject o = new JsonObject();
        o.addProperty("pic_key", picKey(base, p));
        o.add("pic_attrs", attrs(base, p));
        o.addProperty("search_word", p.keyword);
        o.add("tags", tags(p));
        o.addProperty("pop_sum", pop);
        return o;
    }

    JsonArray tags(Picture p) {
        JsonArray tags = new JsonArray();
        for (String t : p.tags) {
            tags.add(t);
        }
        return tags;
    }

    /** A hot-search item: the flat fields SearchImageDataSource maps one to one. */
    JsonObject searchItem(String base, Picture p, int pop) {
        JsonObject o = new JsonObject();
        o.addProperty("title", p.title);
        o.addProperty("from_url", base + "/" + p.source);
        o.addProperty("url", url(base, p));
        o.addProperty("width", p.width);
        o.addProperty("height", p.height);
        o.addProperty("thumb_url", thumbUrl(base, p));
        o.addProperty("thumb_width", p.thumbWidth());
        o.addProperty("thumb_height", p.thumbHeight());
        o.addProperty("pop_sum", pop);
        return o;
    }

    /** ImageInfo {key, attrs, search_word}. */
    JsonObject imageInfo(String base, Picture p) {
        JsonObject o = new JsonObject();
        o.addProperty("key", picKey(base, p));
        o.add("attrs", attrs(base, p));
        o.addProperty("search_word", p.keyword);
        return o;
    }

    /**
     * Pictures matching a search text: the keyword, a tag or the category equal to it, or the
     * keyword or title containing it. Exact keyword matches come first.
     */
    List<Picture> search(String text) {
        String q = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        List<Picture> exact = new ArrayList<>();
        List<Picture> other = new ArrayList<>();
        if (q.isEmpty()) {
            return exact;
        }
        for (Picture p : pictures) {
            if (p.keyword.equalsIgnoreCase(q)) {
                exact.add(p);
            } else if (p.tags.contains(q) || p.category.equalsIgnoreCase(q)
                    || p.keyword.toLowerCase(Locale.ROOT).contains(q)
                    || p.title.toLowerCase(Locale.ROOT).contains(q)) {
                other.add(p);
            }
        }
        exact.addAll(other);
        return exact;
    }
}
