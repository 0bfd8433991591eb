/*
 * Starts PopularImageListActivity directly with a title and a category extra, after the ad set-up
 * that the launch screen would make, then waits for the first bound picture row and taps it. The
 * test checks that the viewer activity is the next one started. It also checks that the static
 * slide data the viewer reads begins with a picture whose search word is one of two expected
 * values.
 */
package com.obvito.pics.recommend;

import static com.obvito.pics.TestPicsApp.find;
import static com.obvito.pics.TestPicsApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.bstoneinfo.pics.R;
import com.obvito.pics.imageslide.ImageSlideActivity;
import com.obvito.pics.imageslide.SlideDataHolder;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** PopularImageListActivity, started with its extras: a category's recommended pictures. */
@RunWith(RobolectricTestRunner.class)
public class PopularImageListActivityTest {
    @Test
    public void showsTheCategorysPicturesAndOpensOne() throws Exception {
        // Ad set-up has to happen before the activity is built, because screens started after the
        // launch screen expect it.
        HomeTestSupport.initAdsAsStartActivity();
        Intent intent = new Intent().putExtra("title", "Space").putExtra("category", "space");
        PopularImageListActivity activity = Robolectric.buildActivity(PopularImageListActivity.class, intent).setup().get();
        RecyclerView list = find(activity.getWindow().getDecorView(), RecyclerView.class);
        // The wait needs imageView1 in row 0, not just any child, so the click below is sure to
        // land on a picture row.
        waitFor(() -> list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.imageView1) != null);

        list.getChildAt(0).findViewById(R.id.imageView1).performClick();
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(ImageSlideActivity.class.getName(), next.getComponent().getClassName());
        // SlideDataHolder.dataList is static state filled when the viewer is started. The word is
        // the assertion message, so a failure shows the value that was found.
        String word = SlideDataHolder.dataList.get(0).searchWord;
        assertTrue(word, Arrays.asList("galaxy", "planet").contains(word));
    }
}
