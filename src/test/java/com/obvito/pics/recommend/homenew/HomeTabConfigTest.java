package com.obvito.pics.recommend.homenew;

import static org.junit.Assert.assertEquals;

import com.obvito.lib.app.ESApplicationHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The saved tab order rules behind the Home tab sort. */
@RunWith(RobolectricTestRunner.class)
public class HomeTabConfigTest {
    @Test
    public void savedOrderMovesKnownCategoriesLastAndDropsUnknownOrRepeatedKeys() {
        ESApplicationHelper.getInstance().getDefaultPreferences().edit().putString("Selected_Categories", "city,unknown,city,animals").commit();
        List<String> order = new ArrayList<>();
        List<HomeTabItem> loaded = HomeTabConfig.loadCategories();
        for (HomeTabItem item : loaded) order.add(item.category);
        // Categories not in the saved list come first, in config order; the saved ones follow.
        assertEquals(Arrays.asList("nature", "food", "space", "art", "city", "animals"), order);
        assertEquals("City", loaded.get(4).title);

        // Config tabs (no category) are never stored.
        List<HomeTabItem> withConfigTab = new ArrayList<>(HomeTabConfig.loadTabItems());
        withConfigTab.addAll(loaded);
        HomeTabConfig.saveCategories(withConfigTab);
        assertEquals("nature,food,space,art,city,animals",
                ESApplicationHelper.getInstance().getDefaultPreferences().getString("Selected_Categories", null));
    }
}
