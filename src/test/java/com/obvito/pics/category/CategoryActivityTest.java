/*
 * Launches the category screen with a category id, a title and a comma-separated key. It waits
 * until its list shows one card caption per key entry. Then it checks that tapping a card starts
 * the web image list with that card's caption as the key.
 */
package com.obvito.pics.category;

import static com.obvito.pics.recommend.HomeTestSupport.captions;
import static com.obvito.pics.TestPicsApp.find;
import static com.obvito.pics.TestPicsApp.waitFor;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.obvito.pics.imagelist.WebImageListActivity;
import com.obvito.pics.recommend.HomeTestSupport;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** CategoryActivity, started with its extras: one category's keyword cards, full width. */
@RunWith(RobolectricTestRunner.class)
public class CategoryActivityTest {
    @Test
    public void showsTheCategorysKeywordCardsAndOpensOne() throws Exception {
        HomeTestSupport.initAdsAsStartActivity();
        // The key "fruit,dessert" is expected to become exactly two cards. Comparing as sets
        // leaves their order open.
        Intent intent = new Intent().putExtra("category_id", "categories_2").putExtra("title", "food").putExtra("key", "fruit,dessert");
        CategoryActivity activity = Robolectric.buildActivity(CategoryActivity.class, intent).setup().get();
        RecyclerView list = find(activity.getWindow().getDecorView(), RecyclerView.class);
        // Cards fill in asynchronously, so the test polls until both captions are present before
        // asserting.
        waitFor(() -> captions(list).size() == 2);
        assertEquals(new HashSet<>(Arrays.asList("fruit", "dessert")), new HashSet<>(captions(list)));

        list.getChildAt(0).performClick();
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(WebImageListActivity.class.getName(), next.getComponent().getClassName());
        // Whichever caption ends up in row 0, the started intent must carry that same text as its
        // key.
        assertEquals(captions(list).get(0), next.getStringExtra("key"));
    }
}
