/*
 * Loads the same broken picture twice through ImageLoader and counts the reports the test server
 * holds for it. The thumbnail and standard URLs both fail. Each round builds a fresh ESImageView
 * in the activity, waits for the error view to show, and waits until there is one
 * invalid/thumbnail report and one invalid/standard report. After the second round both counts
 * must still be one, so loading the picture again adds no report.
 */
package ads.ui;

import static com.obvito.pics.TestPicsApp.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import com.google.gson.JsonObject;
import com.obvito.lib.view.ESImageView;
import com.obvito.pics.TestPicsApp;
import com.obvito.pics.data.PictureItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;


/** A picture whose files fail to load is reported to the server, once per kind. */
@RunWith(RobolectricTestRunner.class)
public class ImageLoaderTest {

    /**
     * A server report counts only when both its kind and its pic_key match.
     */
    static int reports(String kind, String picKey) {
        int n = 0;
        for (JsonObject r : TestPicsApp.server.getReports()) {
            if (r.get("kind").getAsString().equals(kind) && r.get("pic_key").getAsString().equals(picKey)) {
                n++;
            }
        }
        return n;
    }

    @Test
    public void brokenPictureIsReportedOnceAsThumbnailAndAsStandard() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String base = TestPicsApp.server.getBaseUrl();
        String url = base + "/images/gone.png";
        // Reports are matched by the key PictureItem derives from the standard URL, not by the URL
        // itself.
        String picKey = PictureItem.stripHostPrefix(url);
        // In the second round the wait passes as soon as the counts are already one, so a
        // duplicate report is caught only by the asserts after the loop.
        for (int round = 0; round < 2; round++) {
            ESImageView imageView = new ESImageView(activity);
            activity.setContentView(imageView);
            // Robolectric leaves the window GONE, so Fresco would never attach the request.
            imageView.onVisibilityAggregated(true);
            View errorView = new View(activity);
            new ImageLoader(imageView, base + "/images/gone_t.png", url).setErrorView(errorView).load();
            waitFor(() -> errorView.getVisibility() == View.VISIBLE);
            waitFor(() -> reports("invalid/thumbnail", picKey) == 1 && reports("invalid/standard", picKey) == 1);
        }
        // Runs the main-looper tasks still queued, so a late second report is counted before the
        // asserts.
        ShadowLooper.idleMainLooper();
        assertEquals(1, reports("invalid/thumbnail", picKey));
        assertEquals(1, reports("invalid/standard", picKey));
    }
}
