/*
 * Signs in a test account and saves one favourite and one followed search word locally. It checks
 * that stopping MainActivity uploads both, and that resuming it restores both after the local
 * copies and account preferences are wiped. live queries the server as the device and counts the
 * undeleted items in a category whose field matches. onServer turns that count into a yes or no
 * that waitFor can poll. The controller's pause/stop calls trigger the upload, and its
 * start/resume calls trigger the restore.
 */
package app.pic.sync;

import static com.obvito.pics.TestPicsApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obvito.lib.account.ESAccountManager;
import com.obvito.lib.common.connection.ESServerConnection;
import com.obvito.pics.data.PictureItem;
import com.obvito.pics.favorite.FavoriteDatabase;
import com.obvito.pics.main.MainActivity;
import com.obvito.pics.profile.TestAccounts;
import com.obvito.pics.search.SearchHistoryDb;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Collections;

/**
 * Going to the background uploads the favourites and follows made on this device; back in
 * the foreground the session check pulls them from the server into a device that has lost them.
 */
@RunWith(RobolectricTestRunner.class)
public class PicDataSyncTest {

    /**
     * Posts direction far to /v1/pic/<category>/query and counts items whose key equals value and
     * whose deleted flag is 0, so soft-deleted rows are not counted.
     */
    private static int live(String category, String key, String value) throws Exception {
        JSONArray items = TestAccounts.callAsDevice("/v1/pic/" + category + "/query", new JSONObject().put("direction", "far")).getJSONArray("items");
        int n = 0;
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).getString(key).equals(value) && items.getJSONObject(i).getInt("deleted") == 0) {
                n++;
            }
        }
        return n;
    }

    /**
     * Wraps the checked exception so the call fits waitFor's lambda; it is true only for exactly
     * one live match, so a duplicate row keeps it false.
     */
    private static boolean onServer(String category, String key, String value) {
        try {
            return live(category, key, value) == 1;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void uploadsInBackgroundAndRestoresOnForeground() throws Exception {
        TestAccounts.signIn("j38-ivy", "Ivy");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("EXTRA_NO_SPLASH", true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, intent).setup();
        PictureItem pic = TestAccounts.picture("p13");
        new FavoriteDatabase().addFavorite(pic, null);
        new SearchHistoryDb().saveSearchResult("Follow", "ocean", "ocean", Collections.singletonList(TestAccounts.picture("p14")), ESServerConnection.getServerTime());

        // Sending the activity to the background starts the upload; the wait polls the server
        // until both rows are live.
        main.pause().stop();
        waitFor(() -> onServer("favorite", "pic_key", pic.getUrlPath()) && onServer("search", "caption", "ocean"));
        // Repeats the check as an equality, so a failure shows the actual count.
        assertEquals(1, live("favorite", "pic_key", pic.getUrlPath()));
        assertEquals(1, live("search", "caption", "ocean"));

        // The device loses its copy and its sync cursors, as a fresh install would.
        new FavoriteDatabase().delete("Favorite");
        new SearchHistoryDb().delete("Follow");
        // commit writes synchronously, so the preferences are empty before resume runs.
        ESAccountManager.sharedInstance.getAccountPreferences().edit().clear().commit();
        // The restore runs after resume without a signal, so it is polled through the two local
        // databases.
        main.start().resume();
        waitFor(() -> new FavoriteDatabase().isFavoriteKey("Favorite", pic.getUrlPath())
                && new SearchHistoryDb().hasActiveWord("Follow", "ocean"));
        assertTrue(new FavoriteDatabase().isFavoriteKey("Favorite", pic.getUrlPath()));
        assertTrue(new SearchHistoryDb().hasActiveWord("Follow", "ocean"));
    }
}
