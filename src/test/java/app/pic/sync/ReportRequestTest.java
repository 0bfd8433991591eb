/*
 * Opens two report dialogs through ReportHelper and checks that neither reaches the server. The
 * first is a search-word report confirmed with no reason picked. The second is a picture report at
 * placement -1 confirmed with reason 3. Neither may change the server's report count, mark
 * anything in ReportDatabase or call the callback. The ad-slot report still shows the success
 * toast.
 */
package app.pic.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.bstoneinfo.pics.R;
import com.obvito.pics.TestPicsApp;
import com.obvito.pics.data.PictureItem;
import com.obvito.pics.data.ReportDatabase;
import com.obvito.pics.recommend.ReportHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The report rules: a report with no reason picked, or of an ad slot (placement below 0), sends nothing. */
@RunWith(RobolectricTestRunner.class)
public class ReportRequestTest {
    @Test
    public void noReasonOrAnAdSlotSendsNothing() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Earlier reports may already be stored, so only growth from this count is compared.
        int before = TestPicsApp.server.getReports().size();
        // A one-element array lets the anonymous callback set a flag the test reads; either
        // callback method sets it.
        boolean[] called = {false};
        ReportRequest.ReportCallback callback = new ReportRequest.ReportCallback() {
            public void onFailed() {
                called[0] = true;
            }

            public void succ() {
                called[0] = true;
            }
        };

        ReportHelper.report(activity, 3, "dog", callback);
        // Confirms without touching a radio button, so no reason is picked.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        String base = TestPicsApp.server.getBaseUrl();
        PictureItem ad = new PictureItem(base + "/images/p05_t.png", base + "/images/p05.png");
        ReportHelper.showReport(activity, -1, ad, callback);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.findViewById(R.id.radio3).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The user still sees the success text for the ad slot, though nothing is sent.
        assertEquals(activity.getString(R.string.report_succ), ShadowToast.getTextOfLatestToast());

        // No event signals that nothing was sent, so the test sleeps and drains the looper before
        // counting.
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals(before, TestPicsApp.server.getReports().size());
        assertFalse(new ReportDatabase().isReported(ad.getUrlPath()));
        assertFalse(called[0]);
    }
}
