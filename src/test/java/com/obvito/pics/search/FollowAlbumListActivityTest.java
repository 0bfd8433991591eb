/*
 * Tests keyword follow and thumbs from WebImageListActivity's bottom bar. The word galaxy is
 * followed and thumbed three times, and each step is checked in the local SearchHistoryDb and
 * ThumbDbHelper and in the events the server replacement records. The same word is then found in
 * FollowAlbumListActivity on the Follow table, where a tap searches it again and delete unfollows
 * it. It is also found on the Recent table, where the overflow menu clears it. Helpers search view
 * trees by id and text and filter the server's thumb events; searchEvents and initAds are shared
 * from SearchFrameTest.
 */
package com.obvito.pics.search;

import static com.obvito.pics.search.SearchFrameTest.searchEvents;
import static com.obvito.pics.TestPicsApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bstoneinfo.pics.R;
import com.google.gson.JsonObject;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.pics.TestPicsApp;
import com.obvito.pics.imagelist.SearchImageListActivity;
import com.obvito.pics.imagelist.WebImageListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

/** Follow and thumb a keyword from its list's bottom bar; the Follow and Recent lists. */
@RunWith(RobolectricTestRunner.class)
public class FollowAlbumListActivityTest {

    /**
     * Ads are set up before each test, as the launch screen would do, because the list screens
     * expect it.
     */
    @Before
    public void setUp() {
        SearchFrameTest.initAds();
    }

    /**
     * Each thumb event for the word becomes "positive/negative", in the order the server received
     * them, e.g. an up from none is 1/0. Events of other kinds or for other words are skipped.
     */
    static List<String> thumbs(String word) {
        List<String> out = new ArrayList<>();
        for (JsonObject e : TestPicsApp.server.getRecommendEvents()) {
            if (e.get("kind").getAsString().equals("thumb") && e.get("search_word").getAsString().equals(word)) {
                out.add(e.get("positive").getAsInt() + "/" + e.get("negative").getAsInt());
            }
        }
        return out;
    }

    /**
     * Searches depth-first, parent before children, and returns the first match or null. With text
     * null any view with the id matches; otherwise the view must be a TextView whose text is
     * equal, or the cast fails.
     */
    static View find(View v, int id, String text) {
        if (v.getId() == id && (text == null || text.equals(((TextView) v).getText().toString()))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), id, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The table name also serves as the title. Idling and laying out the window binds the rows
     * before callers search the tree.
     */
    static FollowAlbumListActivity openList(String table) {
        Intent intent = new Intent(ESApplicationHelper.getContext(), FollowAlbumListActivity.class)
                .putExtra("TableName", table).putExtra("title", table);
        FollowAlbumListActivity activity = Robolectric.buildActivity(FollowAlbumListActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        TestPicsApp.laidOut(activity.getWindow().getDecorView());
        return activity;
    }

    @Test
    public void followAndThumbFromTheBottomBarThenTheFollowAndRecentLists() {
        Intent intent = new Intent(ESApplicationHelper.getContext(), WebImageListActivity.class)
                .putExtra("title", "galaxy").putExtra("key", "galaxy").putExtra("reportPlacement", 5);
        WebImageListActivity list = Robolectric.buildActivity(WebImageListActivity.class, intent).setup().get();
        // Opening the list records the word in Recent after setup returns, so the test polls for
        // it.
        waitFor(() -> new SearchHistoryDb().hasActiveWord("Recent", "galaxy"));
        list.findViewById(R.id.favorite).performClick();
        assertTrue(new SearchHistoryDb().hasActiveWord("Follow", "galaxy"));
        // The count must be exactly one; a second follow event would mean a duplicate send.
        waitFor(() -> searchEvents("follow", "galaxy") == 1);

        // Up from none, then down (a change of mind), then down again (taken back).
        list.findViewById(R.id.thumb_up).performClick();
        // Each click is waited on before the next, so the events arrive in click order and the
        // list compared below is exact.
        waitFor(() -> thumbs("galaxy").size() == 1);
        list.findViewById(R.id.thumb_down).performClick();
        waitFor(() -> thumbs("galaxy").size() == 2);
        list.findViewById(R.id.thumb_down).performClick();
        waitFor(() -> thumbs("galaxy").size() == 3);
        // Each event carries the new state rather than a change: up gives 1/0, down after up gives
        // 0/1, and a second down clears to 0/0.
        assertEquals("[1/0, 0/1, 0/0]", thumbs("galaxy").toString());
        // The stored thumb state matches the last event, 0 for no thumb.
        assertEquals(0, new ThumbDbHelper().getThumbState("galaxy"));

        // The Follow list shows the word; a tap searches it again, delete removes it.
        FollowAlbumListActivity follow = openList("Follow");
        View root = follow.getWindow().getDecorView();
        assertTrue(find(root, com.obvito.lib.R.id.tv_title, "galaxy") != null);
        // With text null, this takes the first card_layout in the tree.
        find(root, R.id.card_layout, null).performClick();
        Intent next = shadowOf(follow).getNextStartedActivity();
        assertEquals(SearchImageListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("galaxy", next.getStringExtra("key"));
        // No wait follows, so the delete has to reach the database before performClick returns.
        find(root, R.id.iv_delete, null).performClick();
        assertFalse(new SearchHistoryDb().hasActiveWord("Follow", "galaxy"));

        // The Recent list's menu clears it.
        FollowAlbumListActivity recent = openList("Recent");
        assertTrue(find(recent.getWindow().getDecorView(), com.obvito.lib.R.id.tv_title, "galaxy") != null);
        List<View> buttons = new ArrayList<>();
        // All iv_button views are gathered in tree order, and the last one is taken as the button
        // that opens the menu holding action_clear.
        collectIds(recent.getWindow().getDecorView(), com.obvito.lib.R.id.iv_button, buttons);
        buttons.get(buttons.size() - 1).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The shadow exposes the popup's listener, so the clear item is fired directly without
        // showing the menu.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_clear));
        assertFalse(new SearchHistoryDb().hasActiveWord("Recent", "galaxy"));
    }

    /**
     * Works like find but adds every view with the id, in tree order, including v itself.
     */
    static void collectIds(View v, int id, List<View> out) {
        if (v.getId() == id) {
            out.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectIds(((ViewGroup) v).getChildAt(i), id, out);
            }
        }
    }
}
