/*
 * Reports a search keyword through the list's toolbar menu and a picture through its row's more
 * menu. It then checks what the test server received, the local reported record, that the picture
 * leaves the shown list, and that a fresh search source skips it. The helpers drive the latest
 * report dialog and popup and collect visible views by id; other tests in the package share them.
 */
package com.obvito.pics.imagelist;

import static com.obvito.pics.imagelist.WebImageListActivityTest.open;
import static com.obvito.pics.TestPicsApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.recyclerview.widget.RecyclerView;

import com.bstoneinfo.pics.R;
import com.google.gson.JsonObject;
import com.obvito.lib.data.ESDataSource;
import com.obvito.pics.TestPicsApp;
import com.obvito.pics.data.PictureItem;
import com.obvito.pics.data.ReportDatabase;
import com.obvito.pics.search.SearchHistoryDb;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;

/** Reporting from a keyword's list: the keyword (toolbar menu) and a picture (its "more" menu). */
@RunWith(RobolectricTestRunner.class)
public class ImageListReportTest {

    @Before
    public void setUp() {
        // Runs the image list test's ad manager setup, which the list screen needs.
        new WebImageListActivityTest().setUp();
    }

    /**
     * Scans every report the test server recorded and keeps the last one of the matching kind, so
     * the newest wins when there are several; returns null when there is none.
     */
    static JsonObject lastReport(String kind) {
        JsonObject last = null;
        for (JsonObject r : TestPicsApp.server.getReports()) {
            if (r.get("kind").getAsString().equals(kind)) {
                last = r;
            }
        }
        return last;
    }

    /** Picks the reason's radio button in the latest report dialog and confirms. */
    static void confirmReason(int radioId) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The radio id picks the reason: radio2 here shows up as reason 2 in the keyword report
        // below.
        dialog.findViewById(radioId).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so the confirm handler's posted work runs before the caller waits on the server.
        ShadowLooper.idleMainLooper();
    }

    static void clickReportItem() {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The report item is handed straight to the popup's click listener, as a tap on that menu
        // item would do.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_report));
    }

    static void collect(View v, int id, List<View> out) {
        // A view that is not VISIBLE ends the walk for its whole subtree, so only views a user
        // could see are gathered.
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v.getId() == id) {
            out.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), id, out);
            }
        }
    }

    static List<View> laidOut(RecyclerView list, int id) {
        // Lays the list out 60000 pixels tall so that far more rows than one screenful get bound,
        // then gathers the visible views with the given id.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 60000);
        List<View> views = new ArrayList<>();
        collect(list, id, views);
        return views;
    }

    @Test
    public void reportKeywordAndPictureThePictureLeavesTheLists() {
        WebImageListActivity activity = open("cat");
        View root = activity.getWindow().getDecorView();
        // Waits until the screen has put the word in its recent search history before the toolbar
        // is used.
        waitFor(() -> new SearchHistoryDb().hasActiveWord("Recent", "cat"));

        List<View> toolbarButtons = new ArrayList<>();
        collect(root, com.obvito.lib.R.id.iv_button, toolbarButtons);
        // The last visible toolbar button is taken as the menu button.
        toolbarButtons.get(toolbarButtons.size() - 1).performClick();
        clickReportItem();
        confirmReason(R.id.radio2);
        waitFor(() -> lastReport("searchword") != null);
        JsonObject word = lastReport("searchword");
        assertEquals("cat", word.get("search_word").getAsString());
        assertEquals(2, word.get("reason").getAsInt());
        // Placement 3 is the reportPlacement extra that open() puts into the intent.
        assertEquals(3, word.get("placement").getAsInt());

        RecyclerView list = TestPicsApp.find(root, RecyclerView.class);
        // Counts more buttons under both ids, one for each picture shown, as the baseline for the
        // removal check.
        int before = laidOut(list, R.id.iv_more1).size() + laidOut(list, R.id.iv_more2).size();
        laidOut(list, R.id.iv_more1).get(0).performClick();
        clickReportItem();
        confirmReason(R.id.radio1);
        waitFor(() -> lastReport("picture") != null);
        String picKey = lastReport("picture").get("pic_key").getAsString();
        assertEquals("cat", lastReport("picture").get("search_word").getAsString());
        assertTrue(new ReportDatabase().isReported(picKey));
        // After the report the list shows exactly one picture fewer than before.
        waitFor(() -> laidOut(list, R.id.iv_more1).size() + laidOut(list, R.id.iv_more2).size() == before - 1);

        // A new list of the word leaves the reported picture out.
        SearchImageDataSource source = new SearchImageDataSource("cat", "all", null);
        // Collects the items of every successful page; only the first page is awaited.
        List<PictureItem> loaded = new ArrayList<>();
        source.addListener(new ESDataSource.ESDataSourceListener<PictureItem>() {
            public void onBeginLoading() {
            }

            public void onLoadFailed(Exception e) {
            }

            public void onLoadSuccess(List<PictureItem> items, boolean dataEnd) {
                loaded.addAll(items);
            }
        });
        source.loadData();
        waitFor(() -> !loaded.isEmpty());
        // Compares by url path, the same key the picture report sent as pic_key.
        for (PictureItem item : loaded) {
            assertFalse(picKey.equals(item.getUrlPath()));
        }
    }
}
