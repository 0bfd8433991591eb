/*
 * Checks following another user and thumbing up their folder. Bob creates a public folder and
 * likes a picture into it on the server, then this device signs in as a different user. Each
 * activity is built from the intent the previous one started, and each result is checked on screen
 * and then on the server.
 */
package com.obvito.pics.profile;

import static com.obvito.pics.TestPicsApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.bstoneinfo.pics.R;
import com.obvito.pics.data.CurrentUser;
import com.obvito.pics.data.PictureItem;
import com.obvito.pics.data.User;
import com.obvito.pics.favorite.FavoriteImageListActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Another user's profile, follow and unfollow; that user's folder, thumbed up. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class UserProfileActivityTest {

    /**
     * Reads the text of the TextView with this id on any activity.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void followUnfollowAndThumbUpTheirFolder() throws Exception {
        TestAccounts.OtherUser bob = new TestAccounts.OtherUser("j36-bob", "Bob");
        String folderId = bob.call("/folder/create", new JSONObject().put("parent_id", bob.accountId)
                .put("folder_name", "Bob Pics").put("is_private", false)).getJSONObject("folder").getString("folder_id");
        PictureItem pic = TestAccounts.picture("p09");
        bob.call("/v1/pic/favorite/update", new JSONObject().put("action", "like").put("del_items", new JSONArray())
                .put("add_items", new JSONArray().put(new JSONObject().put("key", pic.getUrlPath())
                        .put("attrs", pic.toAttrsJson()).put("search_word", "mountain").put("folder_id", folderId))));
        // This device signs in after Bob's setup, as a user of its own, so following Bob is a real
        // follow of another account.
        TestAccounts.signIn("j36-me", "Me");

        // Opened the way a user row or a folder's owner header opens it.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // openProfile only starts an activity from the host. The profile is built from the
        // captured intent.
        UserProfileActivity.openProfile(host, new User(bob.accountId).setNickName("Bob"), "Test");
        Intent intent = shadowOf(host).getNextStartedActivity();
        Activity profile = Robolectric.buildActivity(UserProfileActivity.class, intent).setup().get();
        assertEquals("Bob", text(profile, R.id.tv_nickname));
        profile.findViewById(R.id.tv_follow).performClick();
        // The follow is done once tv_followed shows. Bob's follower count and the current user's
        // following count then both read 1.
        waitFor(() -> profile.findViewById(R.id.tv_followed).getVisibility() == View.VISIBLE);
        assertEquals("1", text(profile, R.id.tv_follower_count));
        assertEquals(1, new CurrentUser().getFollowingCount());
        profile.findViewById(R.id.tv_followed).performClick();
        // Tapping tv_followed unfollows. Bob's count drops back to 0, and the server's follower
        // list for Bob is empty.
        waitFor(() -> profile.findViewById(R.id.tv_follow).getVisibility() == View.VISIBLE);
        assertEquals("0", text(profile, R.id.tv_follower_count));
        assertEquals(0, TestAccounts.callAsDevice("/v1/user/followers", new JSONObject().put("to_account_id", bob.accountId))
                .getJSONArray("users").length());

        View grid = profile.getWindow().getDecorView();
        waitFor(() -> TestAccounts.findText(grid, "Bob Pics") != null);
        // Tapping the folder title in Bob's grid starts FavoriteImageListActivity.
        TestAccounts.findText(grid, "Bob Pics").performClick();
        Intent open = shadowOf(profile).getNextStartedActivity();
        Activity folder = Robolectric.buildActivity(FavoriteImageListActivity.class, open).setup().get();
        waitFor(() -> folder.findViewById(R.id.thumb_up_button) != null);
        folder.findViewById(R.id.thumb_up_button).performClick();
        ShadowLooper.idleMainLooper();
        // The badge reads 1 right after the looper drains, before the server is polled.
        assertEquals("1", text(folder, R.id.tv_badge));
        JSONObject[] onServer = new JSONObject[1];
        // The server is polled with Bob's account id as folder_id, and its first folder is read.
        // Checked exceptions are wrapped because the lambda cannot throw them.
        waitFor(() -> {
            try {
                onServer[0] = TestAccounts.callAsDevice("/folder/query/others", new JSONObject().put("folder_id", bob.accountId))
                        .getJSONArray("folders").getJSONObject(0);
                return onServer[0].getBoolean("is_thumbup");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        assertTrue(onServer[0].getBoolean("is_thumbup"));
        // The sum is 1 because only this user thumbed the folder up.
        assertEquals(1, onServer[0].getInt("thumbup_sum"));
    }
}
