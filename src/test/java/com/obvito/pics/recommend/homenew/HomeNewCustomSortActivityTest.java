/*
 * Opens the Home tab sort screen from MainActivity's sort button and moves the first category one
 * row down through the sort adapter. It then checks the category order saved in the default
 * preferences. The return to MainActivity is simulated by delivering a cancelled result for the
 * sort intent. After that, the pager adapter's tab titles must show the new order after the fixed
 * leading tabs.
 */
package com.obvito.pics.recommend.homenew;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.bstoneinfo.pics.R;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.pics.main.MainActivity;
import com.obvito.pics.recommend.HomeTestSupport;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Reordering the Home category tabs from the sort button, saved and applied on return. */
@RunWith(RobolectricTestRunner.class)
public class HomeNewCustomSortActivityTest {
    /**
     * Titles are read straight from the pager adapter's tabs list, so the order checked is the
     * adapter's own.
     */
    private static List<String> titles(MainActivity activity) {
        List<String> titles = new ArrayList<>();
        for (HomeTabItem tab : ((HomeNewPagerAdapter) ((ViewPager) activity.findViewById(R.id.view_pager)).getAdapter()).tabs) {
            titles.add(tab.title);
        }
        return titles;
    }

    @Test
    public void movedCategoryIsSavedAndHomeTabsFollowOnReturn() {
        MainActivity activity = HomeTestSupport.startMain();
        View sort = activity.findViewById(R.id.iv_home_new_sort);
        assertEquals(View.VISIBLE, sort.getVisibility());
        sort.performClick();
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeNewCustomSortActivity.class.getName(), started.getComponent().getClassName());

        // The sort screen is built from the exact intent MainActivity started, so it gets the same
        // extras.
        ActivityController<HomeNewCustomSortActivity> sortScreen = Robolectric.buildActivity(HomeNewCustomSortActivity.class, started).setup();
        RecyclerView list = sortScreen.get().findViewById(R.id.recyclerView);
        // The sort screen lists six categories; the three fixed leading tabs in the final title
        // list are not among them.
        assertEquals(6, list.getAdapter().getItemCount());
        // Dragging the first category one row down is the adapter's move, saved at once.
        ((HomeNewCustomSortAdapter) list.getAdapter()).onItemMove(0, 1);
        // Moving index 0 to index 1 swaps the first two rows, so a saved order that starts
        // nature,animals means animals was first before the move.
        assertEquals("nature,animals,city,food,space,art",
                ESApplicationHelper.getInstance().getDefaultPreferences().getString("Selected_Categories", null));
        sortScreen.get().findViewById(R.id.back).performClick();
        // Robolectric does not hand the result back by itself, so it is delivered by hand.
        // RESULT_CANCELED shows that the tabs follow the saved order even without an OK result.
        Shadows.shadowOf(activity).receiveResult(started, Activity.RESULT_CANCELED, null);
        // Idling runs any work posted while handling the result before the titles are read.
        ShadowLooper.idleMainLooper();

        // Sets, Popular and Cats keep their places; only the six category titles after them follow
        // the saved order.
        assertEquals(java.util.Arrays.asList("Sets", "Popular", "Cats", "Nature", "Animals", "City", "Food", "Space", "Art"), titles(activity));
    }
}
