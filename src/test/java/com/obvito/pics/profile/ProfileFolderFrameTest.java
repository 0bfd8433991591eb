/*
 * Checks that a folder made and filled from another device of the same account shows in the
 * Profile grid with its picture count. The OtherUser signs in with the same openid the device
 * later uses, so it creates the folder and likes a picture into it directly on the server. The
 * device then signs in and opens Profile, and folderCount reads the cell's count.
 */
package com.obvito.pics.profile;

import static com.obvito.pics.TestPicsApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.view.View;
import android.widget.TextView;

import com.bstoneinfo.pics.R;
import com.obvito.pics.data.PictureItem;
import com.obvito.pics.main.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The Profile tab's folder grid, filled by the folder and favourite syncs. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class ProfileFolderFrameTest {

    /** The count shown in the grid cell whose title is the given folder name, or null. */
    static String folderCount(View root, String name) {
        // findText returns only a shown TextView with exactly this title. The loop then climbs its
        // parents until one holds a tv_count, which is the grid cell.
        View v = TestAccounts.findText(root, name);
        while (v != null && v.findViewById(R.id.tv_count) == null) {
            v = (View) v.getParent();
        }
        // For "Trips" holding one picture this returns "1". It returns null when no shown title
        // matched.
        return v == null ? null : ((TextView) v.findViewById(R.id.tv_count)).getText().toString();
    }

    @Test
    public void gridShowsFoldersMadeOnAnotherDevice() throws Exception {
        TestAccounts.OtherUser meElsewhere = new TestAccounts.OtherUser("j31-cat", "Cat");
        // The folder's parent_id is the account id, making it a top-level folder of that account.
        String folderId = meElsewhere.call("/folder/create", new JSONObject().put("parent_id", meElsewhere.accountId)
                .put("folder_name", "Trips").put("is_private", false)).getJSONObject("folder").getString("folder_id");
        PictureItem pic = TestAccounts.picture("p05");
        JSONObject item = new JSONObject().put("key", pic.getUrlPath()).put("attrs", pic.toAttrsJson())
                .put("search_word", "dog").put("folder_id", folderId);
        // A "like" whose added item carries folder_id files the picture into that folder.
        meElsewhere.call("/v1/pic/favorite/update", new JSONObject().put("action", "like")
                .put("add_items", new JSONArray().put(item)).put("del_items", new JSONArray()));

        TestAccounts.signIn("j31-cat", "Cat");
        MainActivity main = TestAccounts.openProfileTab();
        View root = main.getWindow().getDecorView();
        waitFor(() -> "1".equals(folderCount(root, "Trips")));
        assertEquals("1", folderCount(root, "Trips"));
        // The create-folder cell still shows beside the synced folders.
        assertNotNull("create-folder cell", main.findViewById(R.id.ll_create));
    }
}
