/*
 * Drives the folder list screen in one test through two sign-in states. Signed out, the create
 * button shows the sign-in prompt and starts nothing. After sign-in, a folder is created on the
 * server and a foreground notification syncs it into the local favourite database. A newly opened
 * list then shows it, and tapping its row starts the folder's pictures screen with its id. The
 * create button now starts the folder creation screen.
 */
package com.obvito.pics.favorite;

import static com.obvito.pics.TestPicsApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.bstoneinfo.pics.R;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.pics.TestPicsApp;
import com.obvito.pics.profile.TestAccounts;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The folder list screen: creating a folder waits for sign-in; a folder synced from the server opens its pictures. */
@RunWith(RobolectricTestRunner.class)
public class FolderListActivityTest {

    /**
     * Builds the screen with a title extra and runs setup through resume, then idles the main
     * looper so work posted during creation has run before callers look at views.
     */
    static FolderListActivity open() {
        Intent intent = new Intent(ESApplicationHelper.getContext(), FolderListActivity.class).putExtra("title", "Folders");
        FolderListActivity activity = Robolectric.buildActivity(FolderListActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    @Test
    public void createWaitsForSignInAndASyncedFolderOpens() throws Exception {
        FolderListActivity signedOut = open();
        signedOut.findViewById(R.id.ll_create).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull("the sign-in prompt shows", signedOut.findViewById(R.id.login_weixin));
        // While signed out no activity may be started; the prompt is shown in place.
        assertNull(shadowOf(signedOut).getNextStartedActivity());

        String me = TestAccounts.signIn("jfl-ann", "Ann");
        TestAccounts.callAsDevice("/folder/create", new JSONObject().put("parent_id", me).put("folder_name", "Trips").put("is_private", false));
        // Back in the foreground the session check learns of the new folder and syncs it.
        ESApplicationHelper.defaultNotificationCenter.notifyOnMainThread("obvito.lib.common.APP_ENTER_FOREGROUND");
        waitFor(() -> new FavoriteDatabase().getFolderIdByName("Trips") != null);
        // A second instance is opened because the first was built before the folder existed
        // locally.
        FolderListActivity list = open();
        View root = list.getWindow().getDecorView();
        waitFor(() -> TestAccounts.findText(TestPicsApp.laidOut(root), "Trips") != null);
        View cell = TestAccounts.findText(root, "Trips");
        // Climbs from the title text up to the RecyclerView's direct child, the row view, and
        // clicks that row.
        while (!(cell.getParent() instanceof androidx.recyclerview.widget.RecyclerView)) {
            cell = (View) cell.getParent();
        }
        cell.performClick();
        Intent folder = shadowOf(list).getNextStartedActivity();
        assertEquals(FolderImageListActivity.class.getName(), folder.getComponent().getClassName());
        // The extra must equal the id the sync stored locally under the folder's name.
        assertEquals(new FavoriteDatabase().getFolderIdByName("Trips"), folder.getStringExtra("folder_id"));

        // Now signed in, the same button starts folder creation instead of prompting.
        list.findViewById(R.id.ll_create).performClick();
        assertEquals(FolderCreateActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
    }
}
