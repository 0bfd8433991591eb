/*
 * Builds the tab lists from ESConfig entries and keeps the user's category order in the
 * "Selected_Categories" preference as a comma-joined string. loadCategories starts from the
 * configured categories minus hidden ones and, when AppConfig enables it, moves saved categories
 * to the end in saved order. saveCategories writes the order that the sort page produces.
 */
package com.obvito.pics.recommend.homenew;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.app.ESConfig;
import com.obvito.pics.app.AppConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class HomeTabConfig {
    static List<HomeTabItem> loadTabItems() {
        List<HomeTabItem> ls = new ArrayList<>();
        // Each config entry is a string map; its category stays null, which keeps these tabs out
        // of saveCategories.
        List<Map<String, String>> cfg = ESConfig.getList("recommend.tabitems");
        for (Map<String, String> item : cfg) {
            String tag = item.get("tag");
            String title = item.get("title");
            HomeTabItem hti = new HomeTabItem(tag, title, null);
            hti.source = item.get("source");
            hti.keyword = item.get("keyword");
            ls.add(hti);
        }
        return ls;
    }

    /**
     * Titles are returned in config order, the order HomeNewFrame compares against.
     */
    static List<String> loadHotwordTitles() {
        List<String> ret = new ArrayList<>();
        List<Map<String, String>> cfg = ESConfig.getList("recommend.tabitems");
        for (Map<String, String> item : cfg) {
            String tag = item.get("tag");
            if (TextUtils.equals(tag, "hotword")) {
                ret.add(item.get("title"));
            }
        }
        return ret;
    }

    static List<HomeTabItem> loadCategories() {
        List<HomeTabItem> ret = new ArrayList<>();
        List<String> defaultCategories = ESConfig.getList("category.for_pict");
        Map<String, String> displayCategories = ESConfig.getMap("category.display");
        List<String> hideCategories = ESConfig.getList("category.hide");
        for (String c : defaultCategories) {
            if (hideCategories.contains(c)) {
                continue;
            }
            String name = displayCategories.get(c);
            // A missing or empty display name falls back to the raw category key.
            if (TextUtils.isEmpty(name)) {
                name = c;
            }
            HomeTabItem hti = new HomeTabItem("favorite-day", name, c);
            ret.add(hti);
        }
        if (AppConfig.isAddToRecommendTab()) {
            List<HomeTabItem> others = new ArrayList<>();
            List<String> selected = loadSelectedCategories();
            // Each saved key found in ret is pulled out and appended in saved order, while
            // unknown, hidden or repeated keys find nothing and are skipped. Example: defaults [a,
            // b, c, d] with saved "c,a" give [b, d, c, a]; adding a new default e with saved
            // "a,b,c,d" gives [e, a, b, c, d].
            for (String c : selected) {
                if (hideCategories.contains(c)) {
                    continue;
                }
                boolean removed = false;
                for (Iterator<HomeTabItem> it = ret.iterator(); it.hasNext(); ) {
                    HomeTabItem item = it.next();
                    if (TextUtils.equals(c, item.category)) {
                        it.remove();
                        removed = true;
                        break;
                    }
                }
                if (removed) {
                    String name = displayCategories.get(c);
                    if (TextUtils.isEmpty(name)) {
                        name = c;
                    }
                    HomeTabItem hti = new HomeTabItem("favorite-day", name, c);
                    others.add(hti);
                }
            }
            // saved categories follow the remaining ones, in their saved order
            ret.addAll(others);
        }
        return ret;

    }

    private static List<String> loadSelectedCategories() {
        List<String> ret = new ArrayList<>();
        SharedPreferences prefs = ESApplicationHelper.getInstance().getDefaultPreferences();
        String text = prefs.getString("Selected_Categories", null);
        // A missing or empty preference yields an empty list, leaving the default order.
        if (!TextUtils.isEmpty(text)) {
            String[] ss = text.split(",");
            ret.addAll(Arrays.asList(ss));
        }
        return ret;
    }

    static void saveCategories(List<HomeTabItem> categoryItems) {
        List<String> keys = new ArrayList<>();
        for (HomeTabItem item : categoryItems) {
            // Items without a category, such as config tab items, are not saved.
            if (!TextUtils.isEmpty(item.category)) {
                keys.add(item.category);
            }
        }
        writeSelectedCategories(keys);
    }

    private static void writeSelectedCategories(List<String> categories) {
        SharedPreferences.Editor editor = ESApplicationHelper.getInstance().getDefaultPreferences().edit();
        // Joins keys with commas, e.g. [c, a] becomes "c,a"; an empty list stores an empty string,
        // which loads back as no saved order.
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        for (String cat : categories) {
            if (first) {
                first = false;
            } else {
                sb.append(",");
            }
            sb.append(cat);
        }
        editor.putString("Selected_Categories", sb.toString());
        // apply() writes to disk asynchronously, but reads from the same preferences see the new
        // value at once.
        editor.apply();
    }
}
