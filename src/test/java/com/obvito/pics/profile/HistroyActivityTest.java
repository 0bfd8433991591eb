/*
 * Robolectric tests of the history screen and of opening an older favourites database. The first
 * test writes a recent search and opens the screen while no SaveFile table exists, expecting one
 * page. It then builds and fills a SaveFile table by hand, expecting a second "Saved" page whose
 * list loads, and clears each page in turn through the toolbar menu. The second test shapes a
 * database as version 6 and reopens it with the current FavoriteDatabase. The open and clear
 * helpers are static, and clear acts on whichever page is current.
 */
package com.obvito.pics.profile;

import static com.obvito.pics.profile.TestAccounts.findText;
import static com.obvito.pics.TestPicsApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.widget.PopupMenu;

import androidx.viewpager.widget.ViewPager;

import com.bstoneinfo.pics.R;
import com.obvito.pics.TestPicsApp;
import com.obvito.pics.data.PictureItem;
import com.obvito.pics.favorite.FavoriteDatabase;
import com.obvito.pics.favorite.FavoritePage;
import com.obvito.pics.search.SearchHistory;
import com.obvito.pics.search.SearchHistoryDb;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;

/** The history screen: recent searches, and the saved pictures an install from before version 7 kept. */
@RunWith(RobolectricTestRunner.class)
public class HistroyActivityTest {

    /**
     * Runs the activity through its whole lifecycle and lays its views out. It then drains the
     * main looper so that posted work has already run when the caller inspects the screen.
     */
    static HistroyActivity open() {
        HistroyActivity activity = Robolectric.buildActivity(HistroyActivity.class).setup().get();
        TestPicsApp.laidOut(activity.getWindow().getDecorView());
        ShadowLooper.idleMainLooper();
        return activity;
    }

    static void clear(HistroyActivity activity) {
        // Taps the last child of the toolbar's right-hand layout to make the popup, then fires its
        // clear item straight through the shadow's click listener. The menu entry is never touched
        // on screen.
        activity.getToolbarRightLayout().getChildAt(activity.getToolbarRightLayout().getChildCount() - 1)
                .findViewById(com.obvito.lib.R.id.iv_button).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_clear));
    }

    @Test
    public void recentSearchesAndKeptSavesClearTabByTab() throws Exception {
        // The record is written before any activity is built, so every screen opened later in this
        // test must list it.
        new SearchHistory("Recent").addRecord("galaxy", "galaxy", new ArrayList<>(), System.currentTimeMillis());

        // A new install holds no history tables: the recent searches are the only tab.
        HistroyActivity fresh = open();
        assertEquals(1, ((ViewPager) fresh.findViewById(R.id.view_pager)).getAdapter().getCount());
        // findText matches only views that are shown, so this also waits until the list is
        // visible.
        waitFor(() -> findText(fresh.getWindow().getDecorView(), "galaxy") != null);
        assertNotNull(findText(fresh.getWindow().getDecorView(), "galaxy"));

        // An older install kept its SaveFile table, with the favourite table's columns.
        PictureItem picture = TestAccounts.picture("p01");
        FavoriteDatabase db = new FavoriteDatabase();
        // The column defaults give the inserted row deleted=0 and updtoServer=1. The checks after
        // clearing expect both values to have changed.
        db.execSQL("CREATE TABLE SaveFile (favoriteID INTEGER PRIMARY KEY AUTOINCREMENT, favoriteKey TEXT, attrs TEXT,"
                + " deleted INTEGER DEFAULT 0, updtoServer INTEGER DEFAULT 1, searchWord TEXT, folderID TEXT, updateTime TEXT)");
        ContentValues row = new ContentValues();
        row.put("favoriteKey", picture.getUrlPath());
        // favoriteKey is the picture's url path; attrs is JSON holding the url and a 400×300 size.
        row.put("attrs", "{\"url\":\"" + picture.getUrl() + "\",\"width\":400,\"height\":300}");
        row.put("updateTime", "1");
        db.insert("SaveFile", row);

        // A new screen is built after the insert, and the two-page assertion is made on this
        // screen, not on the first one.
        HistroyActivity history = open();
        ViewPager pager = history.findViewById(R.id.view_pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals("Saved", pager.getAdapter().getPageTitle(1).toString());
        pager.setCurrentItem(1);
        ShadowLooper.idleMainLooper();
        // The Saved page comes from the adapter's getPage and is a FavoritePage, so its item state
        // can be polled.
        FavoritePage saved = (FavoritePage) ((HistroyActivity.HistoryPagerAdapter) pager.getAdapter()).getPage(1);
        waitFor(() -> !saved.isItemsEmpty());
        assertFalse(saved.isItemsEmpty());

        clear(history);
        // Clearing marks the row instead of removing it. No row keeps deleted=0, and the same
        // single row now counts under updtoServer=0.
        assertEquals(0, db.getRecordCount("SaveFile", "deleted=0"));
        assertEquals(1, db.getRecordCount("SaveFile", "updtoServer=0"));
        assertNotNull(findText(history.getWindow().getDecorView(), history.getString(R.string.no_recent_tip)));

        // Page 0 is selected first because clear acts on the current page.
        pager.setCurrentItem(0);
        clear(history);
        assertFalse(new SearchHistoryDb().hasActiveWord("Recent", "galaxy"));
    }

    @Test
    public void favoritesOfAVersion6InstallOpenAtVersion8() {
        // Opens a database named v6 at version 6, drops the Folder and Favorite tables, and
        // recreates Favorite without folderID. The three side tables hold only an id and a key.
        FavoriteDatabase old = new FavoriteDatabase("v6", 6);
        old.execSQL("DROP TABLE Folder");
        old.execSQL("DROP TABLE Favorite");
        old.execSQL("CREATE TABLE Favorite (favoriteID INTEGER PRIMARY KEY AUTOINCREMENT, favoriteKey TEXT, attrs TEXT,"
                + " deleted INTEGER DEFAULT 0, updtoServer INTEGER DEFAULT 0, searchWord TEXT, updateTime TEXT)");
        for (String table : new String[]{"SaveFile", "Wallpaper", "SocialShare"}) {
            old.execSQL("CREATE TABLE " + table + " (favoriteID INTEGER PRIMARY KEY AUTOINCREMENT, favoriteKey TEXT)");
        }
        old.execSQL("INSERT INTO Favorite (favoriteKey, attrs, updateTime) VALUES ('p01', '{}', '1')");

        // Reopening the same name without a version moves it to the current schema. The live
        // favourite must survive, and Folder must exist with no rows.
        FavoriteDatabase upgraded = new FavoriteDatabase("v6");
        assertEquals(1, upgraded.getRecordCount("Favorite", "deleted=0"));
        assertEquals(0, upgraded.getRecordCount("Folder"));
    }
}
