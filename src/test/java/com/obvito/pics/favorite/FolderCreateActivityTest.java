/*
 * Walks the Profile tab's create tile. Signed out, the tile shows the sign-in prompt. Signed in,
 * it starts the folder-create screen with source 2, and the name "Cats" is saved locally and
 * synced so the server lists one folder. A second attempt with the same intent and name is refused
 * with a toast, and the server still lists one folder.
 */
package com.obvito.pics.favorite;

import static com.obvito.pics.TestPicsApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.bstoneinfo.pics.R;
import com.obvito.pics.main.MainActivity;
import com.obvito.pics.profile.TestAccounts;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Create a folder from the Profile grid; a name that exists is refused. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class FolderCreateActivityTest {

    private static Activity createFolder(Intent intent, String name) throws Exception {
        // Each call builds a fresh activity from the same intent, so the second attempt sees the
        // folder the first one created.
        Activity create = Robolectric.buildActivity(FolderCreateActivity.class, intent).setup().get();
        ((EditText) create.findViewById(R.id.et_name)).setText(name);
        create.findViewById(R.id.btn_create).performClick();
        // Waits for either outcome, finishing on success or any toast on refusal, so callers must
        // check which one happened.
        waitFor(() -> create.isFinishing() || ShadowToast.getLatestToast() != null);
        return create;
    }

    @Test
    public void createsFolderOnceAndRefusesTheSameName() throws Exception {
        MainActivity main = TestAccounts.openProfileTab();
        waitFor(() -> main.findViewById(R.id.ll_create) != null);
        main.findViewById(R.id.ll_create).performClick();
        // Signed out, the tap shows the sign-in panel instead of starting the create screen;
        // idling lets that panel appear.
        ShadowLooper.idleMainLooper();
        assertNotNull("signed out: sign-in prompt", main.findViewById(R.id.login_weixin));

        TestAccounts.signIn("j33-eve", "Eve");
        // Signing in reloads the grid.
        waitFor(() -> main.findViewById(R.id.ll_create) != null);
        main.findViewById(R.id.ll_create).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The create screen expects a "source" extra of 2 from this entry point; -1 would mean the
        // extra was missing.
        assertEquals(2, intent.getIntExtra("source", -1));
        Activity first = createFolder(intent, "Cats");
        assertTrue(first.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(first).getResultCode());
        // The folder must exist in the local favorite database under its name, not only on the
        // server.
        String id = new FavoriteDatabase().getFolderIdByName("Cats");
        assertNotNull(id);
        JSONObject synced = TestAccounts.callAsDevice("/folder/query", new JSONObject());
        assertEquals(1, synced.getJSONArray("folders").length());

        Activity second = createFolder(intent, "Cats");
        assertFalse(second.isFinishing());
        assertEquals(first.getString(R.string.folder_create_exist, "Cats"), ShadowToast.getTextOfLatestToast());
        // After the refused duplicate, the server still holds exactly one folder.
        assertEquals(1, TestAccounts.callAsDevice("/folder/query", new JSONObject()).getJSONArray("folders").length());
    }
}
