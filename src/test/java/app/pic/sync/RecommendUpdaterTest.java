/*
 * Sends search and favourite updates through RecommendUpdater.instance and uses events to count
 * how many the server recorded per kind and word. A clean word sent from a push message arrives
 * once, with its extra JSON. A second search update for the same word, of kind follow, is not
 * sent. Updates whose word is 玩具枪 are never sent, whether as a search or as a favourite.
 */
package app.pic.sync;

import static com.obvito.pics.TestPicsApp.waitFor;
import static org.junit.Assert.assertEquals;

import com.google.gson.JsonObject;
import com.obvito.pics.TestPicsApp;
import com.obvito.pics.data.PictureItem;
import com.obvito.pics.search.SearchHistoryDb;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/** Recommendation feedback; each clean word is sent once, a blocked word never. */
@RunWith(RobolectricTestRunner.class)
public class RecommendUpdaterTest {

    /**
     * An event counts only when its kind, such as search/pshmsg or favorite/like, and its
     * search_word both match.
     */
    static int events(String kind, String word) {
        int n = 0;
        for (JsonObject e : TestPicsApp.server.getRecommendEvents()) {
            if (e.get("kind").getAsString().equals(kind) && e.get("search_word").getAsString().equals(word)) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void eachWordIsSentOnceAndABlockedWordNever() throws Exception {
        RecommendUpdater.instance.sendSearchUpdate("pshmsg", "Planet", "planet", new JSONObject().put("msg_id", "m1"));
        RecommendUpdater.instance.sendSearchUpdate("pshmsg", "玩具枪", "玩具枪", null);
        // The wait covers both the server event and the local record that planet has been
        // recommended.
        waitFor(() -> events("search/pshmsg", "planet") == 1 && new SearchHistoryDb().isRecommended("planet"));
        JsonObject sent = null;
        // Keeps the last event for planet; at this point the count above is one.
        for (JsonObject e : TestPicsApp.server.getRecommendEvents()) {
            if (e.get("search_word").getAsString().equals("planet")) {
                sent = e;
            }
        }
        assertEquals("m1", sent.getAsJsonObject("extra").get("msg_id").getAsString());

        RecommendUpdater.instance.sendSearchUpdate("follow", "Planet", "planet", null);
        PictureItem clean = new PictureItem(TestPicsApp.server.getBaseUrl() + "/images/p21_t.png", TestPicsApp.server.getBaseUrl() + "/images/p21.png");
        clean.searchWord = "planet";
        // Built from clean and then given the blocked word.
        PictureItem blocked = new PictureItem(clean);
        blocked.searchWord = "玩具枪";
        RecommendUpdater.instance.sendFavoriteUpdate("save", blocked);
        RecommendUpdater.instance.sendFavoriteUpdate("like", clean);
        // The follow and save calls were made before like, so the zero counts are checked only
        // once like has arrived.
        waitFor(() -> events("favorite/like", "planet") == 1);
        assertEquals(0, events("search/follow", "planet"));
        assertEquals(0, events("search/pshmsg", "玩具枪"));
        assertEquals(0, events("favorite/save", "玩具枪"));
    }
}
