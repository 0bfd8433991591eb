/*
 * Opens one folder's edit screen from its tile in the Profile grid, after creating two folders as
 * the same account elsewhere and signing in so they sync down. Saving the other folder's name is
 * refused with a toast. Toggling the private switch and saving a new name finishes the screen, and
 * both the local database and the server show the new name and privacy. A fresh edit screen then
 * deletes the folder: it leaves the local database, and the server keeps it flagged with
 * delete_mark.
 */
package com.obvito.pics.favorite;

import static com.obvito.pics.TestPicsApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.bstoneinfo.pics.R;
import com.obvito.pics.data.LocalFolder;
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
import org.robolectric.shadows.ShadowToast;

/** Edit a folder from the Profile grid: a taken name is refused, rename and make private, delete. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class FolderEditActivityTest {

    private static JSONObject serverFolder(String id) throws Exception {
        // Scans the server's folder list for the given id and returns that entry, or null when it
        // is not listed.
        JSONArray folders = TestAccounts.callAsDevice("/folder/query", new JSONObject()).getJSONArray("folders");
        for (int i = 0; i < folders.length(); i++) {
            if (folders.getJSONObject(i).getString("folder_id").equals(id)) {
                return folders.getJSONObject(i);
            }
        }
        return null;
    }

    private static void save(Activity edit, String name) throws Exception {
        ((EditText) edit.findViewById(R.id.et_name)).setText(name);
        // Clears toasts so one left from an earlier step cannot end the wait below early.
        ShadowToast.reset();
        edit.findViewById(R.id.iv_button).performClick();
        // Saving either finishes the screen or shows a refusal toast; callers check which.
        waitFor(() -> edit.isFinishing() || ShadowToast.getLatestToast() != null);
    }

    @Test
    public void renameRefusedThenRenamedPrivateThenDeleted() throws Exception {
        TestAccounts.OtherUser gusElsewhere = new TestAccounts.OtherUser("j34-gus", "Gus");
        // Both folders are created through the account's own server calls. Signing in afterwards
        // brings them into the local database and the grid.
        String one = FolderImageListActivityTest.createFolder(gusElsewhere, "One");
        FolderImageListActivityTest.createFolder(gusElsewhere, "Two");
        TestAccounts.signIn("j34-gus", "Gus");
        MainActivity main = TestAccounts.openProfileTab();
        waitFor(() -> TestAccounts.findText(main.getWindow().getDecorView(), "One") != null);
        FolderImageListActivityTest.cellOf(TestAccounts.findText(main.getWindow().getDecorView(), "One"))
                .findViewById(R.id.tv_edit).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        // The edit tile of the "One" cell must open that folder's id.
        assertEquals(one, intent.getStringExtra("folder_id"));

        Activity edit = Robolectric.buildActivity(FolderEditActivity.class, intent).setup().get();
        // "Two" already belongs to the other folder, so this save must be refused with a toast
        // while the screen stays open.
        save(edit, "Two");
        assertFalse(edit.isFinishing());
        assertEquals(edit.getString(R.string.folder_name_exist), ShadowToast.getTextOfLatestToast());

        // The switch is toggled before saving the new name, so one save applies both changes.
        edit.findViewById(R.id.sc_switch).performClick();
        save(edit, "Uno");
        assertTrue(edit.isFinishing());
        LocalFolder local = new FavoriteDatabase().getFolder(one);
        assertEquals("Uno", local.getFolderName());
        assertTrue(local.isPrivate());
        assertEquals("Uno", serverFolder(one).getString("name"));
        assertTrue(serverFolder(one).getBoolean("is_private"));

        // A new edit screen from the same intent reloads the now-renamed folder.
        Activity again = Robolectric.buildActivity(FolderEditActivity.class, intent).setup().get();
        again.findViewById(R.id.rl_delete).performClick();
        // Tapping delete shows a confirmation first; idling lets it appear before its confirm
        // button is clicked.
        ShadowLooper.idleMainLooper();
        again.findViewById(R.id.tv_button).performClick();
        waitFor(again::isFinishing);
        assertNull(new FavoriteDatabase().getFolder(one));
        // The server still lists the deleted folder, but with delete_mark set to true.
        assertTrue(serverFolder(one).getBoolean("delete_mark"));
    }
}
