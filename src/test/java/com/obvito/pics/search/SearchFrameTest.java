/*
 * Tests SearchActivity in three parts. A typed search starts SearchImageListActivity, is saved
 * with thumbnails to SearchHistoryDb once that list loads, and reaches the server replacement only
 * once per word. Input filters and a blocked word stop a search. Saved history shows as tags that
 * can be cleared, typing toggles the prompt area, and the popular strip opens
 * WebImageListActivity. setUp builds a fresh activity before each test; searchEvents and initAds
 * are also used by FollowAlbumListActivityTest.
 */
package com.obvito.pics.search;

import static com.obvito.pics.TestPicsApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bstoneinfo.pics.R;
import com.google.gson.JsonObject;
import com.obvito.lib.ad.ESAdManager;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.app.ESConfig;
import com.obvito.pics.TestPicsApp;
import com.obvito.pics.imagelist.SearchImageListActivity;
import com.obvito.pics.imagelist.WebImageListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;


/** Search by keyword, and suggestions, history tags and the popular strip, on the search screen. */
@RunWith(RobolectricTestRunner.class)
public class SearchFrameTest {
    /**
     * setUp rebuilds this before each test, and historyTagsClearAndPopularStrip replaces it after
     * seeding history.
     */
    private SearchActivity activity;
    private EditText edit;

    /**
     * Counts server events whose kind is "search/" plus the action and whose search_word equals
     * the word exactly, e.g. a search for dog is kind search/search.
     */
    static int searchEvents(String action, String word) {
        int n = 0;
        for (JsonObject e : TestPicsApp.server.getRecommendEvents()) {
            if (e.get("kind").getAsString().equals("search/" + action) && e.get("search_word").getAsString().equals(word)) {
                n++;
            }
        }
        return n;
    }

    /** As StartActivity.initAds does before any screen shows an ad. */
    static void initAds() {
        // This is the same set-up as HomeTestSupport.initAdsAsStartActivity; the manager reads the
        // "ads" config map through the callback.
        ESAdManager.Options options = new ESAdManager.Options();
        options.setConfigCallback(() -> ESConfig.getMap("ads"));
        ESAdManager.getInstance().init(ESApplicationHelper.getApplication(), options);
    }

    @Before
    public void setUp() {
        initAds();
        activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // Idling runs what the activity posted during setup before any fields are read.
        ShadowLooper.idleMainLooper();
        edit = activity.findViewById(R.id.searchEdit);
    }

    @Test
    public void searchOpensResultListSavedToHistoryAndSentOnce() {
        edit.setText("dog");
        activity.findViewById(R.id.searchButton).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchImageListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("dog", next.getStringExtra("key"));
        // tableName selects the history table the result list saves to; the check against "Search"
        // at the later wait relies on it.
        assertEquals("Search", next.getStringExtra("tableName"));
        waitFor(() -> searchEvents("search", "dog") == 1);

        // The history entry is written by the result list, so that list is built from the started
        // intent before checking.
        Robolectric.buildActivity(SearchImageListActivity.class, next).setup();
        waitFor(() -> new SearchHistoryDb().hasActiveWord("Search", "dog"));
        android.database.Cursor c = new SearchHistoryDb().query("Search", "searchWord", "dog");
        assertTrue(c.moveToFirst());
        // The stored item must carry thumbnails, not just the word.
        assertFalse(new SearchItem(c).thumbs.isEmpty());
        c.close();

        // The same word again: a new list, but the recommendation server hears of it only once.
        edit.setText("dog");
        activity.findViewById(R.id.searchButton).performClick();
        assertNotNull(shadowOf(activity).getNextStartedActivity());
        // Idling first gives any send posted to the main looper its chance to run before the count
        // is checked.
        ShadowLooper.idleMainLooper();
        assertEquals(1, searchEvents("search", "dog"));
    }

    @Test
    public void inputRulesAndWordFilterStopASearch() {
        edit.setText("c a,t");
        // A space or comma makes the filter drop the whole text, not only those characters.
        assertEquals("", edit.getText().toString());
        edit.setText("abcdefghijklmnop");
        // Input is capped at twelve characters: sixteen are typed and the first twelve are kept.
        assertEquals("abcdefghijkl", edit.getText().toString());

        // A word on the filter list: no activity starts, and the R.string.search_lockkey toast
        // shows instead.
        edit.setText("赌博");
        activity.findViewById(R.id.searchButton).performClick();
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.search_lockkey), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void historyTagsClearAndPopularStrip() {
        // The Search table is seeded before a new activity is built, so the tags come from saved
        // history when the activity is created.
        new SearchHistoryDb().saveSearchResult("Search", "ocean", "ocean", new java.util.ArrayList<>(), 1000L);
        activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Tags are matched by text anywhere under tags_view, whatever their layout.
        ViewGroupText tags = new ViewGroupText(activity.findViewById(R.id.tags_view));
        assertTrue(tags.contains("ocean"));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.history_layout).getVisibility());

        // Typing opens the prompt area; emptying the box closes it.
        edit = activity.findViewById(R.id.searchEdit);
        edit.setText("oc");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.search_prompt_layout).getVisibility());
        edit.setText("");
        assertEquals(View.GONE, activity.findViewById(R.id.search_prompt_layout).getVisibility());

        activity.findViewById(R.id.clear_history).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.history_layout).getVisibility());
        // Clearing removes the word from the database, not only from the view.
        assertFalse(new SearchHistoryDb().hasActiveWord("Search", "ocean"));

        RecyclerView popular = activity.findViewById(R.id.popular_search_recyclerview);
        // The popular list loads from the server, so its adapter and item count are polled.
        waitFor(() -> popular.getAdapter() != null && popular.getAdapter().getItemCount() > 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.popular_search_layout).getVisibility());
        // Measuring and laying out by hand gives the RecyclerView a 1000 by 400 area, so it binds
        // children the test can count.
        popular.measure(0, 0);
        popular.layout(0, 0, 1000, 400);
        // Tiles, several to a screen, not one word per screen.
        assertTrue(popular.getChildCount() > 2);
        // The strip is shuffled; a word sent before (the first test's "dog") is not sent again, so take one that was not.
        int i = 0;
        // Words already marked as recommended are skipped, because tapping one would not add the
        // popsrh event awaited below. The loop needs at least one bound word that is not marked.
        while (new SearchHistoryDb().isRecommended(((TextView) popular.getChildAt(i).findViewById(R.id.tv_caption)).getText().toString())) {
            i++;
        }
        View first = popular.getChildAt(i);
        String word = ((TextView) first.findViewById(R.id.tv_caption)).getText().toString();
        first.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebImageListActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(word, next.getStringExtra("key"));
        // fromSearch marks the list as opened from the search screen.
        assertTrue(next.getBooleanExtra("fromSearch", false));
        // Exactly one popsrh event must arrive for the chosen word.
        waitFor(() -> searchEvents("popsrh", word) == 1);
    }

    /** The texts shown in a tag container. */
    private static class ViewGroupText {
        /**
         * Each text is wrapped in bars, e.g. |ocean|, so contains only matches whole texts: oc
         * would not match ocean.
         */
        private final StringBuilder texts = new StringBuilder();

        ViewGroupText(View root) {
            collect(root);
        }

        private void collect(View v) {
            // EditText and button views are TextViews too, so their text is collected as well.
            if (v instanceof TextView) {
                texts.append('|').append(((TextView) v).getText()).append('|');
            } else if (v instanceof android.view.ViewGroup) {
                android.view.ViewGroup g = (android.view.ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) {
                    collect(g.getChildAt(i));
                }
            }
        }

        boolean contains(String text) {
            return texts.indexOf('|' + text + '|') >= 0;
        }
    }
}
