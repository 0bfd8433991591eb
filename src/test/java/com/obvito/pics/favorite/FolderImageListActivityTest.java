/*
 * Tests a folder's picture screen opened from the Profile grid. Two folders are created for an
 * account as that account, then the account signs in locally, and two pictures are favorited into
 * the first folder in the local database only. In edit mode one picture is deleted and the other
 * is moved to the second folder. The test checks the local counts after each step, then polls the
 * server until it reflects both changes. The helpers find views by walking up the hierarchy and
 * click with a main-looper idle so posted UI work runs before the next lookup.
 */
package com.obvito.pics.favorite;

import static com.obvito.pics.TestPicsApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bstoneinfo.pics.R;
import com.obvito.pics.data.PictureItem;
import com.obvito.pics.main.MainActivity;
import com.obvito.pics.profile.TestAccounts;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** A folder's pictures from the Profile grid; multi-select, delete, and move to another folder. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class FolderImageListActivityTest {

    static String createFolder(TestAccounts.OtherUser owner, String name) throws Exception {
        // Creates the folder through the owner's own server call, with the owner's account id as
        // parent, and returns the new folder's id from the response.
        return owner.call("/folder/create", new JSONObject().put("parent_id", owner.accountId).put("folder_name", name)
                .put("is_private", false)).getJSONObject("folder").getString("folder_id");
    }

    /** The nearest ancestor of v (or v) that holds a view with this id. */
    static View around(View v, int id) {
        // Walks upward until an ancestor contains the id. If none does, the walk reaches a parent
        // that is not a View and throws instead of returning null.
        while (v.findViewById(id) == null) {
            v = (View) v.getParent();
        }
        return v.findViewById(id);
    }

    /** The list row (the RecyclerView's child) that holds v. */
    static View cellOf(View v) {
        // Climbs until the parent is a RecyclerView. A view outside any RecyclerView makes the
        // walk throw when it reaches the root.
        while (!(v.getParent() instanceof RecyclerView)) {
            v = (View) v.getParent();
        }
        return v;
    }

    private static void click(View v) {
        v.performClick();
        // Idling runs the handlers and UI updates the click posted, so the next findViewById sees
        // the new state.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void selectDeleteAndMoveUploadsTheChanges() throws Exception {
        TestAccounts.OtherUser danElsewhere = new TestAccounts.OtherUser("j32-dan", "Dan");
        createFolder(danElsewhere, "Alpha");
        String beta = createFolder(danElsewhere, "Beta");
        TestAccounts.signIn("j32-dan", "Dan");
        // Sign-in syncs the folders asynchronously. Waiting for the later-created Beta to reach
        // the local database lets Alpha's id then be looked up by name.
        waitFor(() -> new FavoriteDatabase().getFolder(beta) != null);
        FavoriteDatabase db = new FavoriteDatabase();
        String alpha = db.getFolderIdByName("Alpha");
        PictureItem p1 = TestAccounts.picture("p01");
        PictureItem p2 = TestAccounts.picture("p02");
        // Both favorites are added only locally; the server is expected to learn about them
        // through the later changes.
        db.addFavorite(p1, alpha);
        db.addFavorite(p2, alpha);

        MainActivity main = TestAccounts.openProfileTab();
        View grid = main.getWindow().getDecorView();
        waitFor(() -> TestAccounts.findText(grid, "Alpha") != null);
        // Clears earlier starts so the next started activity is the one this cell click opens.
        shadowOf(main).clearNextStartedActivities();
        click(cellOf(TestAccounts.findText(grid, "Alpha")));
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals(alpha, open.getStringExtra("folder_id"));
        Activity list = Robolectric.buildActivity(FolderImageListActivity.class, open).setup().get();
        View root = list.getWindow().getDecorView();
        // The second image being shown means both pictures are loaded and laid out.
        waitFor(() -> list.findViewById(R.id.imageView2) != null && list.findViewById(R.id.imageView2).isShown());

        // Edit, pick the first picture, delete it.
        click(list.findViewById(R.id.iv_button));
        click(list.findViewById(R.id.imageView1));
        // Delete asks for confirmation; tv_button confirms it.
        click(list.findViewById(R.id.rl_delete));
        click(list.findViewById(R.id.tv_button));
        // Deletion completes asynchronously, so the test polls the local count from 2 down to 1.
        waitFor(() -> db.getFavoriteCount(alpha) == 1);
        assertEquals(1, db.getFavoriteCount(alpha));

        // Pick the one left and move it to Beta.
        click(list.findViewById(R.id.imageView1));
        click(list.findViewById(R.id.rl_move));
        View folders = list.findViewById(R.id.rv_folders);
        click(cellOf(TestAccounts.findText(folders, "Beta")));
        // Confirms the move with the rl_move button found by walking up from the folder picker.
        click(around(folders, R.id.rl_move));
        assertEquals(0, db.getFavoriteCount(alpha));
        assertEquals(1, db.getFavoriteCount(beta));

        // The server learns both: the kept picture now in Beta, the deleted one gone.
        String kept = db.getFavorites(beta).get(0).getUrlPath();
        String deleted = kept.equals(p1.getUrlPath()) ? p2.getUrlPath() : p1.getUrlPath();
        JSONObject[] onServer = new JSONObject[1];
        // Polls the server's favorite list and maps each pic_key to "deleted" or its folder id. It
        // stops once the kept picture is in Beta and the deleted one is no longer in Alpha, either
        // flagged or gone from the list.
        waitFor(() -> {
            try {
                onServer[0] = new JSONObject();
                JSONArray items = TestAccounts.callAsDevice("/v1/pic/favorite/query", new JSONObject().put("direction", "far")).getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    onServer[0].put(item.getString("pic_key"), item.getInt("deleted") == 1 ? "deleted" : item.optString("folder_id"));
                }
                return beta.equals(onServer[0].optString(kept)) && !alpha.equals(onServer[0].optString(deleted));
            } catch (Exception e) {
                // The polling lambda cannot throw checked exceptions, so JSON and call errors are
                // rethrown unchecked.
                throw new RuntimeException(e);
            }
        });
        assertEquals(beta, onServer[0].optString(kept));
        assertNotEquals(alpha, onServer[0].optString(deleted));
    }
}
