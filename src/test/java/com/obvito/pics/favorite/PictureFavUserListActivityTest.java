/*
 * Seeds the server with another user's public folder holding twelve favourited pictures found by
 * the word "golden". It opens that word's image list as a search and taps the first picture into
 * the slide viewer. It then scrolls the slide page to its favourite-info row and follows both
 * halves of the row. The users area starts the favourite-users screen, which lists Mia. The
 * folders area starts the favourite-folders screen, which lists the folder by name. The ad manager
 * is initialised first, as the other list tests do.
 */
package com.obvito.pics.favorite;

import static com.obvito.pics.TestPicsApp.findShown;
import static com.obvito.pics.TestPicsApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.bstoneinfo.pics.R;
import com.obvito.lib.ad.ESAdManager;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.app.ESConfig;
import com.obvito.pics.TestPicsApp;
import com.obvito.pics.imagelist.WebImageListActivity;
import com.obvito.pics.imageslide.ImageSlideActivity;
import com.obvito.pics.profile.TestAccounts;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Another user has the "golden" pictures in a public folder; the slide's favourite-info row
 * opens the list of users who favourited the picture and the list of folders holding it.
 */
@RunWith(RobolectricTestRunner.class)
public class PictureFavUserListActivityTest {

    @Test
    public void favoriteInfoRowOpensUserAndFolderLists() throws Exception {
        TestAccounts.OtherUser mia = new TestAccounts.OtherUser("qq-golden-mia", "Mia");
        // The folder id is read from the create answer so that each picture below can be filed
        // into this folder.
        String folderId = mia.call("/folder/create", new JSONObject().put("folder_name", "Golden hour").put("is_private", false))
                .getJSONObject("folder").getString("folder_id");
        JSONArray items = new JSONArray();
        // i runs 4, 8, ..., 48: twelve pictures named p04 through p48, zero-padded to two digits
        // by %02d, so p04 and not p4.
        for (int i = 4; i <= 48; i += 4) {
            String url = TestPicsApp.server.getBaseUrl() + String.format("/images/p%02d.png", i);
            // Each item carries its key, its url under the test server, the search word that ties
            // it to "golden", and the folder to file it in.
            items.put(new JSONObject().put("key", TestAccounts.picture(String.format("p%02d", i)).getUrlPath())
                    .put("attrs", new JSONObject().put("url", url)).put("search_word", "golden").put("folder_id", folderId));
        }
        // A single update call adds all twelve as Mia's favourites.
        mia.call("/v1/pic/favorite/update", new JSONObject().put("add_items", items));

        ESAdManager.Options options = new ESAdManager.Options();
        options.setConfigCallback(() -> ESConfig.getMap("ads"));
        ESAdManager.getInstance().init(ESApplicationHelper.getApplication(), options);
        Intent intent = new Intent(ESApplicationHelper.getContext(), WebImageListActivity.class)
                .putExtra("title", "golden").putExtra("key", "golden").putExtra("entrySource", "Search");
        WebImageListActivity list = Robolectric.buildActivity(WebImageListActivity.class, intent).setup().get();
        // Waits until at least one picture cell is laid out and shown before tapping it.
        waitFor(() -> findShown(list.getWindow().getDecorView(), R.id.imageView1) != null);
        findShown(list.getWindow().getDecorView(), R.id.imageView1).performClick();
        // The slide is built from the intent the list recorded, so it receives the extras the list
        // passed.
        ImageSlideActivity slide = Robolectric.buildActivity(ImageSlideActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        View root = slide.getWindow().getDecorView();
        // The favourite-info row sits below the full-width picture: scroll the page's list down to it.
        waitFor(() -> {
            androidx.recyclerview.widget.RecyclerView page = (androidx.recyclerview.widget.RecyclerView) findShown(root, R.id.recyclerView);
            // Each round scrolls to the last adapter position so the row gets laid out; the wait
            // repeats until the folders area is shown.
            page.scrollToPosition(page.getAdapter().getItemCount() - 1);
            return findShown(root, R.id.folders_area) != null;
        });

        // Both areas are clicked on the same slide, and each click is followed by reading the next
        // started intent so the two intents are checked one at a time.
        findShown(root, R.id.users_area).performClick();
        Intent users = shadowOf(slide).getNextStartedActivity();
        assertEquals(PictureFavUserListActivity.class.getName(), users.getComponent().getClassName());
        Activity userList = Robolectric.buildActivity(PictureFavUserListActivity.class, users).setup().get();
        waitFor(() -> TestAccounts.findText(userList.getWindow().getDecorView(), "Mia") != null);
        assertNotNull(TestAccounts.findText(userList.getWindow().getDecorView(), "Mia"));

        findShown(root, R.id.folders_area).performClick();
        Intent folders = shadowOf(slide).getNextStartedActivity();
        assertEquals(PictureFavFolderListActivity.class.getName(), folders.getComponent().getClassName());
        Activity folderList = Robolectric.buildActivity(PictureFavFolderListActivity.class, folders).setup().get();
        waitFor(() -> TestAccounts.findText(folderList.getWindow().getDecorView(), "Golden hour") != null);
        assertNotNull(TestAccounts.findText(folderList.getWindow().getDecorView(), "Golden hour"));
        // Drains the remaining main-thread work before the test ends.
        ShadowLooper.idleMainLooper();
    }
}
