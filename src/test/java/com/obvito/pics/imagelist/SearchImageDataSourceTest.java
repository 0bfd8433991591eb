package com.obvito.pics.imagelist;

import static com.obvito.pics.TestPicsApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obvito.lib.app.ESConfig;
import com.obvito.lib.data.ESDataSource;
import com.obvito.pics.data.PictureItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The search source the config names (search.order, search.source.hot): the encrypted pics.query
 * request and its gzip-encrypt answer, paged by page number until is_data_finished.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchImageDataSourceTest {
    @Test
    public void configuredHotSourcePagesUntilTheServerSaysFinished() {
        assertEquals("hot", ESConfig.getList("search.order").get(0));
        SearchImageDataSource source = new SearchImageDataSource("st", "all", "tag1");
        source.setSearchType("hot");
        List<List<PictureItem>> pages = new ArrayList<>();
        List<Boolean> ends = new ArrayList<>();
        source.addListener(new ESDataSource.ESDataSourceListener<PictureItem>() {
            public void onBeginLoading() {
            }

            public void onLoadFailed(Exception e) {
            }

            public void onLoadSuccess(List<PictureItem> items, boolean dataEnd) {
                pages.add(items);
                ends.add(dataEnd);
            }
        });
        source.loadData();
        waitFor(() -> pages.size() == 1);
        // "st" matches 18 pictures; the server pages them 12 at a time.
        assertEquals(12, pages.get(0).size());
        assertFalse(ends.get(0));
        PictureItem first = pages.get(0).get(0);
        assertEquals("st", first.searchWord);
        assertTrue(first.getUrl().endsWith(".png"));
        assertTrue(source.getResponseJSON().optJSONArray("related_words").length() > 0);

        source.loadData();
        waitFor(() -> pages.size() == 2);
        assertEquals(6, pages.get(1).size());
        assertTrue(ends.get(1));
    }

    /** A field the source maps in seconds ("key*1000") that a picture lacks is left empty; the picture still parses. */
    @Test
    public void aMissingSecondsFieldLeavesThePictureParsed() throws Exception {
        Map<String, String> mapping = new HashMap<>();
        mapping.put("url", "url");
        mapping.put("pop_sum", "views*1000");
        PictureItem item = new PictureItem();
        item.parseMapped(new JSONObject().put("url", "http://h/p.png"), mapping);
        assertTrue(item.getUrl().endsWith("/p.png"));
        assertEquals(0, item.popSum);
    }
}
