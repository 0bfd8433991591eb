package com.obvito.pics.recommend.home;

import static com.obvito.pics.TestPicsApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bstoneinfo.pics.R;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.pics.imageslide.ImageSlideActivity;
import com.obvito.pics.main.MainActivity;
import com.obvito.pics.recommend.HomeTestSupport;
import com.obvito.pics.recommend.homenew.HomeNewPagerAdapter;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** The Home "picset" tab, from MainActivity, against the server replacement. */
@RunWith(RobolectricTestRunner.class)
public class RecommendPanelTest {
    /** keyword -> the popularity its set shows: the sum of pop_sum over its first nine pictures. */
    private static Map<String, Integer> serverPicsets() throws Exception {
        Map<String, Integer> sets = new HashMap<>();
        for (int page = 0; page < 3; page++) {
            JSONArray items = HomeTestSupport.serverGet("/recommend/picset/" + page).getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                JSONArray pics = items.getJSONObject(i).getJSONArray("items");
                int sum = 0;
                for (int j = 0; j < Math.min(9, pics.length()); j++) sum += pics.getJSONObject(j).getInt("pop_sum");
                sets.put(items.getJSONObject(i).getString("keyword"), sum);
            }
        }
        return sets;
    }

    @Test
    public void picsetTabBindsServerSetsPagesRefreshesOpensViewerAndReports() throws Exception {
        MainActivity activity = HomeTestSupport.startMain();
        ViewPager pager = activity.findViewById(R.id.view_pager);
        RecommendPanel panel = (RecommendPanel) ((HomeNewPagerAdapter) pager.getAdapter()).getTabPage(0);
        RecyclerView list = panel.recyclerFrame.getRecyclerView();
        waitFor(() -> list.getChildCount() > 0 && list.getChildAt(0).findViewById(R.id.tv_title) != null);

        // Each set shows a server keyword and its pictures' popularity; an ad slot is the 2nd cell.
        Map<String, Integer> sets = serverPicsets();
        View cell = list.getChildAt(0);
        String keyword = ((TextView) cell.findViewById(R.id.tv_title)).getText().toString();
        assertEquals(String.valueOf(sets.get(keyword)), ((TextView) cell.findViewById(R.id.tv_popsum)).getText().toString());
        assertEquals(R.layout.home_ad_container, panel.recyclerFrame.getItemLayoutResource(1));

        // Scrolling to the end loads the next page.
        int first = panel.recyclerFrame.getItemCount();
        list.scrollToPosition(first - 1);
        waitFor(() -> panel.recyclerFrame.getItemCount() > first);

        // The refresh tip shows on first start; tapping it reloads one page and hides the tip for good.
        View tip = panel.getRootView().findViewById(R.id.refresh_tip);
        assertEquals(View.VISIBLE, tip.getVisibility());
        int paged = panel.recyclerFrame.getItemCount();
        tip.findViewById(com.obvito.lib.R.id.refresh).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, tip.getVisibility());
        assertTrue(ESApplicationHelper.getInstance().getDefaultPreferences().getBoolean("recommend_refresh_tip_confirmed", false));
        waitFor(() -> !panel.recyclerFrame.getSwipeRefreshLayout().isRefreshing() && panel.recyclerFrame.getItemCount() > 0
                && panel.recyclerFrame.getItemCount() < paged);

        // A tap on a picture opens the viewer.
        list.scrollToPosition(0);
        waitFor(() -> list.getChildAt(0) != null && list.getChildAt(0).findViewById(R.id.imageView11) != null);
        cell = list.getChildAt(0);
        cell.findViewById(R.id.imageView11).performClick();
        assertEquals(ImageSlideActivity.class.getName(), Shadows.shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // "More" files a report on the set's keyword.
        String word = ((TextView) cell.findViewById(R.id.tv_title)).getText().toString();
        HomeTestSupport.reportThrough(cell.findViewById(R.id.iv_more));
        assertTrue(com.obvito.pics.TestPicsApp.server.getReports().stream().anyMatch(r -> r.toString().contains("\"" + word + "\"")));
    }
}
