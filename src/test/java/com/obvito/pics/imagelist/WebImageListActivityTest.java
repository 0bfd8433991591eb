package com.obvito.pics.imagelist;

import static com.obvito.pics.TestPicsApp.find;
import static com.obvito.pics.TestPicsApp.findText;
import static com.obvito.pics.TestPicsApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bstoneinfo.pics.R;
import com.obvito.lib.ad.ESAdManager;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.app.ESConfig;
import com.obvito.pics.TestPicsApp;
import com.obvito.pics.search.SearchHistoryDb;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/** A keyword's image list with its related words, related folders, reminder and load more. */
@RunWith(RobolectricTestRunner.class)
public class WebImageListActivityTest {

    /**
     * Returns the activity once setup has taken it to resumed; loading goes on afterwards, so
     * callers wait for results.
     */
    static WebImageListActivity open(String key) {
        Intent intent = new Intent(ESApplicationHelper.getContext(), WebImageListActivity.class)
                .putExtra("title", key).putExtra("key", key).putExtra("reportPlacement", 3).putExtra("entrySource", "Test");
        return Robolectric.buildActivity(WebImageListActivity.class, intent).setup().get();
    }

    @Before
    public void setUp() {
        // As StartActivity.initAds does before any screen shows an ad.
        ESAdManager.Options options = new ESAdManager.Options();
        options.setConfigCallback(() -> ESConfig.getMap("ads"));
        ESAdManager.getInstance().init(ESApplicationHelper.getApplication(), options);
    }

    @Test
    public void listShowsPicturesRelatedWordsFoldersAndReminder() {
        // Adds one public folder holding p01 and p02, so the folder header's text contains a count
        // of 1.
        TestPicsApp.server.addPublicFolder("Ann", "Ann's cats", "p01", "p02");
        WebImageListActivity activity = open("cat");
        View root = activity.getWindow().getDecorView();
        waitFor(() -> new SearchHistoryDb().hasActiveWord("Recent", "cat"));
        RecyclerView list = find(root, RecyclerView.class);
        // A header plus the rows of the four "cat" pictures.
        assertTrue(list.getAdapter().getItemCount() > 2);
        assertNotNull(findText(root, "dog"));
        TextView folders = root.findViewById(R.id.tv_folder_info);
        // The header's visibility is that of its text view's parent, which must be shown when the
        // word has a folder.
        assertEquals(View.VISIBLE, ((View) folders.getParent()).getVisibility());
        assertTrue(folders.getText().toString().contains("1"));
        assertNotNull(root.findViewById(R.id.favorite));

        // The copyright reminder, once ticked and confirmed, is not shown again.
        TextView reminder = findText(root, ESConfig.getString("app.PictureCopyRightReminder"));
        assertNotNull(reminder);
        // Ticking the box and pressing OK stores the PictureCopyrightReminder preference checked
        // below.
        root.findViewById(com.obvito.lib.appbase.R.id.checkbox).performClick();
        root.findViewById(com.obvito.lib.appbase.R.id.button_ok).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ESApplicationHelper.getInstance().getDefaultPreferences().getBoolean("PictureCopyrightReminder", false));

        // A related word opens that word's list; the folder header opens the related folders.
        findText(root, "dog").performClick();
        // getNextStartedActivity removes the oldest recorded intent, so the read after the next
        // click returns the folder screen's intent.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals("dog", next.getStringExtra("key"));
        root.findViewById(R.id.folder_container).performClick();
        next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SearchwordFoldersActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPage() {
        WebImageListActivity activity = open("st");
        RecyclerView list = find(activity.getWindow().getDecorView(), RecyclerView.class);
        // "st" matches 18 pictures, 12 on the first page: more show once the end was reached.
        waitFor(() -> ImageListReportTest.laidOut(list, R.id.imageView1).size()
                + ImageListReportTest.laidOut(list, R.id.imageView2).size() > 12);
    }

    @Test
    public void anEmptyResultShowsTheSuggestedWordsList() {
        WebImageListActivity activity = open("zzz");
        RecyclerView list = find(activity.getWindow().getDecorView(), RecyclerView.class);
        // Keeps the text before the %s placeholder so the check does not depend on the word filled
        // into it.
        String prefix = activity.getString(R.string.imagelist_empty_and_recommend).split("%s")[0];
        waitFor(() -> {
            List<View> messages = ImageListReportTest.laidOut(list, com.obvito.lib.R.id.tv_message);
            // Both the empty-result message and at least one suggested picture must be shown.
            return !messages.isEmpty() && ((TextView) messages.get(0)).getText().toString().startsWith(prefix)
                    && ImageListReportTest.laidOut(list, R.id.imageView1).size() > 0;
        });
    }
}
