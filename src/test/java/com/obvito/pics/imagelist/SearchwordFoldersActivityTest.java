/*
 * Adds a public folder of two pictures on the test server, starts the folders screen for
 * "mountain" and waits for the folder name to be laid out. A thumb-up must show 1 at once on
 * screen and then reach the server's copy. Tapping the folder starts its favourite image list.
 * That screen's toolbar menu then reports the folder and its owner with reason 9, and both reports
 * must name the same account.
 */
package com.obvito.pics.imagelist;

import static com.obvito.pics.imagelist.ImageListReportTest.confirmReason;
import static com.obvito.pics.imagelist.ImageListReportTest.lastReport;
import static com.obvito.pics.TestPicsApp.findText;
import static com.obvito.pics.TestPicsApp.laidOut;
import static com.obvito.pics.TestPicsApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bstoneinfo.pics.R;
import com.google.gson.JsonObject;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.pics.TestPicsApp;
import com.obvito.pics.data.PictureApi;
import com.obvito.pics.data.PictureData;
import com.obvito.pics.favorite.FavoriteImageListActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

/** The favourite folders of a keyword, with thumb-up; reporting a folder and its owner. */
@RunWith(RobolectricTestRunner.class)
public class SearchwordFoldersActivityTest {

    @Before
    public void setUp() {
        // Reuses the image list test's ad setup.
        new WebImageListActivityTest().setUp();
    }

    /**
     * Fetches the word's folders from the server through the app's API and returns the entry with
     * the given id, or null when it is absent.
     */
    static PictureData.FavoriteFolder serverCopy(String word, String folderId) {
        for (PictureData.FavoriteFolder f : PictureApi.loadSearchwordFolders(word, 0).folders) {
            if (f.folder_id.equals(folderId)) {
                return f;
            }
        }
        return null;
    }

    @Test
    public void foldersOfAWordThumbUpOpenAndReport() {
        String folderId = TestPicsApp.server.addPublicFolder("Bea", "Mountain trips", "p09", "p10");
        // start() is given a bare activity; the intent it launched is read back from the
        // application's record of started activities.
        SearchwordFoldersActivity.start(Robolectric.buildActivity(android.app.Activity.class).setup().get(), "mountain");
        Intent intent = shadowOf(ESApplicationHelper.getApplication()).getNextStartedActivity();
        SearchwordFoldersActivity activity = Robolectric.buildActivity(SearchwordFoldersActivity.class, intent).setup().get();
        View root = activity.getWindow().getDecorView();
        waitFor(() -> findText(laidOut(root), "Mountain trips") != null);

        TextView count = root.findViewById(R.id.tv_thumb);
        assertEquals("0", count.getText().toString());
        root.findViewById(R.id.iv_thumb).performClick();
        // A fresh layout pass runs before the count is read again.
        laidOut(root);
        assertEquals("1", ((TextView) root.findViewById(R.id.tv_thumb)).getText().toString());
        // The server's copy may update later than the screen, so it is polled.
        waitFor(() -> serverCopy("mountain", folderId).thumbup_sum == 1);
        assertTrue(serverCopy("mountain", folderId).is_thumbup);

        findText(root, "Mountain trips").performClick();
        Intent next = shadowOf(ESApplicationHelper.getApplication()).getNextStartedActivity();
        assertEquals(FavoriteImageListActivity.class.getName(), next.getComponent().getClassName());

        // The folder's screen reports the folder and its owner.
        FavoriteImageListActivity folder = Robolectric.buildActivity(FavoriteImageListActivity.class, next).setup().get();
        ShadowLooper.idleMainLooper();
        // The two reports take the same steps: open the last toolbar button's menu, pick the item,
        // choose radio9 and confirm.
        for (int menuItem : new int[]{R.id.action_report_folder, R.id.action_report_user}) {
            List<View> buttons = new ArrayList<>();
            ImageListReportTest.collect(folder.getWindow().getDecorView(), com.obvito.lib.R.id.iv_button, buttons);
            buttons.get(buttons.size() - 1).performClick();
            PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
            shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(menuItem));
            confirmReason(R.id.radio9);
        }
        // Both reports are awaited together; lastReport returns the newest of each kind.
        waitFor(() -> lastReport("folder") != null && lastReport("user") != null);
        JsonObject reportedFolder = lastReport("folder");
        assertEquals(folderId, reportedFolder.get("folder_id").getAsString());
        // The folder report names the folder's owner, and the user report must target that same
        // id.
        String owner = reportedFolder.get("to_account_id").getAsString();
        assertTrue(owner.startsWith("test"));
        assertEquals(owner, lastReport("user").get("user_id").getAsString());
        assertEquals(9, lastReport("user").get("reason").getAsInt());
    }
}
