package com.obvito.pics.recommend;

import static com.obvito.pics.TestPicsApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obvito.pics.TestPicsApp;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bstoneinfo.pics.R;
import com.obvito.pics.data.PictureItem;
import com.obvito.pics.data.ReportDatabase;
import com.obvito.pics.imageslide.ImageSlideActivity;
import com.obvito.pics.imageslide.SlideDataHolder;
import com.obvito.pics.main.MainActivity;
import com.obvito.pics.recommend.homenew.HomeNewPagerAdapter;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** A Home category tab (Animals) from MainActivity, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class RecommendImageListFrameTest {
    @Test
    public void categoryTabShowsItsPicturesWithoutReportedOnesAndShufflesPages() throws Exception {
        // The server has 8 "animals" pictures on every page; one was reported before.
        JSONArray served = HomeTestSupport.serverGet("/recommend/pictures/animals/0").getJSONArray("items");
        Set<String> animals = new HashSet<>();
        for (int i = 0; i < served.length(); i++) {
            PictureItem p = new PictureItem();
            p.parseJson(served.getJSONObject(i));
            animals.add(p.getUrlPath());
        }
        PictureItem reported = new PictureItem();
        reported.parseJson(served.getJSONObject(0));
        new ReportDatabase().addReport(reported.getUrlPath());

        MainActivity activity = HomeTestSupport.startMain();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        pager.setCurrentItem(3);
        RecommendImageListFrame frame = (RecommendImageListFrame) ((HomeNewPagerAdapter) pager.getAdapter()).getTabPage(3);
        waitFor(() -> frame.getRecyclerPosition(0) >= 0);
        assertTrue(frame.getRecyclerPosition(6) >= 0);
        assertEquals(-1, frame.getRecyclerPosition(7));

        // The first picture opens the viewer; it is one of the tab's pictures, not the reported one.
        RecyclerView list = TestPicsApp.find(frame.getRootView(), RecyclerView.class);
        View row = list.getChildAt(0);
        row.findViewById(R.id.imageView1).performClick();
        assertEquals(ImageSlideActivity.class.getName(), Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        String shown = SlideDataHolder.dataList.get(0).getUrlPath();
        assertTrue(animals.contains(shown));
        assertFalse(shown.equals(reported.getUrlPath()));

        // Reporting a picture from its "more" menu takes it off the list.
        HomeTestSupport.reportThrough(row.findViewById(R.id.iv_more1));
        waitFor(() -> frame.getRecyclerPosition(6) == -1);
        assertTrue(new ReportDatabase().isReported(shown));

        // Each load asks for a page of /pictures/animals/ from a shuffle of all configured pages, so any
        // five loads in a row cover every page.
        Set<String> pages = new HashSet<>();
        for (int i = 0; i < 5; i++) {
            String url = frame.jsonDataSource.onGetUrlPublic();
            assertTrue(url, url.contains("/recommend/pictures/animals/"));
            pages.add(url.substring(url.lastIndexOf('/') + 1));
        }
        assertEquals(new HashSet<>(java.util.Arrays.asList("0", "1", "2")), pages);
    }
}
