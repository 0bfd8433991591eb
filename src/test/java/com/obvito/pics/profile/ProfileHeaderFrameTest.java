/*
 * Checks the Profile header before and after sign-in. Signed out, it shows the anonymous name,
 * hides the follower row and settings badge, and opens the sign-in prompt on tap. Bob follows Ann
 * on the server first, so after this device signs in as Ann the counts read 1 follower and 0
 * following. Finally the settings and follower taps are checked by the activities they start, and
 * the follower list is built from its intent to find Bob.
 */
package com.obvito.pics.profile;

import static com.obvito.pics.TestPicsApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.bstoneinfo.pics.R;
import com.obvito.pics.main.MainActivity;
import com.obvito.pics.settings.NewSettingsActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The Profile tab's header, signed out and then signed in. */
@RunWith(RobolectricTestRunner.class)
public class ProfileHeaderFrameTest {

    /**
     * Reads the text of the TextView with this id on the main screen.
     */
    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void headerShowsAccountCountsAndOpensFollowerList() throws Exception {
        TestAccounts.OtherUser annElsewhere = new TestAccounts.OtherUser("j30-ann", "Ann");
        TestAccounts.OtherUser bob = new TestAccounts.OtherUser("j30-bob", "Bob");
        // The follow happens before this device signs in, so Ann's header must show it on its
        // first load.
        bob.call("/v1/user/follow", new JSONObject().put("to_account_id", annElsewhere.accountId));

        MainActivity main = TestAccounts.openProfileTab();
        assertEquals(main.getString(R.string.user_anonymous), text(main, R.id.tv_nickname));
        assertEquals(View.GONE, main.findViewById(R.id.layout_follower).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.settings_badge_layout).getVisibility());
        main.findViewById(R.id.tv_login).performClick();
        // login_weixin exists only once the sign-in prompt is on screen.
        assertNotNull("sign-in prompt", main.findViewById(R.id.login_weixin));

        TestAccounts.signIn("j30-ann", "Ann");
        // The header is checked right after signIn, with no extra looper draining; signIn waits
        // for every sign-in listener to run.
        assertEquals("Ann", text(main, R.id.tv_nickname));
        assertEquals(View.GONE, main.findViewById(R.id.tv_login).getVisibility());
        assertEquals("1", text(main, R.id.tv_follower_count));
        assertEquals("0", text(main, R.id.tv_following_count));

        main.findViewById(R.id.iv_settings).performClick();
        // getNextStartedActivity removes the settings intent from the queue, so the next call
        // returns the follower-list intent.
        assertEquals(NewSettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.layout_follower).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(FollowUserListActivity.class.getName(), next.getComponent().getClassName());
        // The list is built from the captured intent so that it gets the extras the header put
        // there.
        FollowUserListActivity list = Robolectric.buildActivity(FollowUserListActivity.class, next).setup().get();
        View root = list.getWindow().getDecorView();
        waitFor(() -> TestAccounts.findText(root, "Bob") != null);
        assertNotNull("follower listed", TestAccounts.findText(root, "Bob"));
    }
}
