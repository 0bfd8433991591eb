/*
 * Starts MainActivity, selects the third Home tab and finds that tab's list among the pager's
 * child pages by its search header row. The adapter returns no page object for this tab, so the
 * list cannot be reached through it. The test checks that the header message is hidden, then taps
 * the first picture. It expects the viewer to open over exactly four pictures whose titles contain
 * the word cat.
 */
package com.obvito.pics.recommend.homenew;

import static com.obvito.pics.TestPicsApp.find;
import static com.obvito.pics.TestPicsApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bstoneinfo.pics.R;
import com.obvito.pics.data.PictureItem;
import com.obvito.pics.imagelist.SearchImageListFrame;
import com.obvito.pics.imageslide.ImageSlideActivity;
import com.obvito.pics.imageslide.SlideDataHolder;
import com.obvito.pics.main.MainActivity;
import com.obvito.pics.recommend.HomeTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The Home hot-word tab ("Cats", keyword cat, source hot) from MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class HomeNewPagerAdapterTest {
    @Test
    public void hotwordTabSearchesItsKeyword() throws Exception {
        MainActivity activity = HomeTestSupport.startMain();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        pager.setCurrentItem(2);
        HomeNewPagerAdapter adapter = (HomeNewPagerAdapter) pager.getAdapter();
        // getTabPage gives null here, so the list has to be searched for in the pager's views.
        assertNull(adapter.getTabPage(2));
        // The hot-word page is the one whose list starts with the search header.
        RecyclerView[] list = new RecyclerView[1];
        // ViewPager also keeps neighbouring pages as children, so each one is checked. The
        // hot-word page is the list whose row 0 holds top_space and that has at least one more
        // row.
        waitFor(() -> {
            for (int i = 0; i < pager.getChildCount(); i++) {
                RecyclerView rv = find(pager.getChildAt(i), RecyclerView.class);
                // More than one child means a picture row follows the header, which the tap at
                // index 1 below needs.
                if (rv.getChildCount() > 1 && rv.getChildAt(0).findViewById(R.id.top_space) != null) list[0] = rv;
            }
            return list[0] != null;
        });
        // The header's tv_message must be GONE once the search results are bound.
        assertEquals(View.GONE, list[0].getChildAt(0).findViewById(com.obvito.lib.R.id.tv_message).getVisibility());

        // The server has four "cat" pictures; a tap opens the viewer over exactly those.
        list[0].getChildAt(1).findViewById(R.id.imageView1).performClick();
        assertEquals(ImageSlideActivity.class.getName(), Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Exactly four pictures, matching the server's cat pictures, so the viewer holds the
        // search results and nothing else.
        assertEquals(4, SlideDataHolder.dataList.size());
        for (PictureItem item : SlideDataHolder.dataList) {
            // The spaces around cat stop longer words containing it from passing. The title is the
            // failure message.
            assertTrue(item.title, item.title.contains(" cat "));
        }
    }
}
