/*
 * Starts PopularSearchListActivity with a list tag, a title and an update action, then waits for
 * keyword cards. Each shown caption is checked against the items the server replacement returns
 * for page 0 of the same tag. A tap on the first card must start WebImageListActivity. The test
 * then polls the server's recommend events for one that names both the "popular" action and the
 * tapped word, which the card passes as the "key" extra.
 */
package com.obvito.pics.recommend;

import static com.obvito.pics.recommend.HomeTestSupport.captions;
import static com.obvito.pics.TestPicsApp.find;
import static com.obvito.pics.TestPicsApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.obvito.pics.TestPicsApp;
import com.obvito.pics.imagelist.WebImageListActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** PopularSearchListActivity, started with its extras: the popular keyword cards of a list kind. */
@RunWith(RobolectricTestRunner.class)
public class PopularSearchListActivityTest {
    @Test
    public void showsPopularKeywordsAndOpensOne() throws Exception {
        HomeTestSupport.initAdsAsStartActivity();
        Intent intent = new Intent().putExtra("tag", "search-day").putExtra("title", "Popular").putExtra("update-action", "popular");
        PopularSearchListActivity activity = Robolectric.buildActivity(PopularSearchListActivity.class, intent).setup().get();
        RecyclerView list = find(activity.getWindow().getDecorView(), RecyclerView.class);
        waitFor(() -> list.getChildCount() > 0);
        // The served page is fetched after the list is bound, from the path matching the
        // "search-day" tag; page 0 is the page the first load shows.
        JSONArray served = HomeTestSupport.serverGet("/recommend/search-day/0").getJSONArray("items");
        String words = served.toString();
        for (String caption : captions(list)) {
            // This is a substring test on the serialized array: the caption must appear as an
            // exact search_word value, e.g. the caption galaxy needs "search_word":"galaxy" in the
            // JSON text.
            assertTrue(caption, words.contains("\"search_word\":\"" + caption + "\""));
        }

        list.getChildAt(0).performClick();
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(WebImageListActivity.class.getName(), next.getComponent().getClassName());
        String word = next.getStringExtra("key");
        // The event can arrive after the click returns, so waitFor polls for it. Matching on
        // quoted strings stops a word that is only part of another value from counting.
        waitFor(() -> TestPicsApp.server.getRecommendEvents().stream().anyMatch(e -> e.toString().contains("\"popular\"") && e.toString().contains("\"" + word + "\"")));
    }
}
