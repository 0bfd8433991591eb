/*
 * Tests FeedbackActivity against the server replacement. Text typed but not sent comes back when
 * the screen is reopened, and empty text disables submit. A sent message reaches the server with
 * its contact and app id, and it is not kept as a draft. Text the server refuses stays as the
 * draft. Sends are waited for by sleeping and idling the main looper until the screen finishes or
 * the failure toast shows.
 */
package com.obvito.pics.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.bstoneinfo.pics.R;
import com.google.gson.JsonObject;
import com.obvito.pics.TestPicsApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** Send feedback from the Settings screen's feedback cell. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackActivityTest {

    @Test
    public void emptyTextIsRefusedAndSentTextReachesServer() throws Exception {
        ActivityController<FeedbackActivity> draft = Robolectric.buildActivity(FeedbackActivity.class).setup();
        ((EditText) draft.get().findViewById(R.id.et_feedback)).setText("The pictures load slowly");
        // The next screen expects this text as its draft, so this activity has to go through
        // pause, stop and destroy first.
        draft.pause().stop().destroy();

        ActivityController<FeedbackActivity> controller = Robolectric.buildActivity(FeedbackActivity.class).setup();
        FeedbackActivity activity = controller.get();
        EditText feedback = activity.findViewById(R.id.et_feedback);
        assertEquals("The pictures load slowly", feedback.getText().toString());
        feedback.setText("");
        assertFalse("empty text: submit disabled", activity.findViewById(R.id.btn_submit).isEnabled());

        // Counting first lets the check below look for exactly one new body, even if earlier tests
        // left feedback on the server.
        int before = TestPicsApp.server.getFeedback().size();
        feedback.setText("The pictures load slowly");
        ((EditText) activity.findViewById(R.id.et_contact)).setText("me@example.com");
        assertTrue(activity.findViewById(R.id.btn_submit).isEnabled());
        activity.findViewById(R.id.btn_submit).performClick();
        // This polls at most 300 times, 100 ms apart, about 30 seconds. Each sleep gives the
        // request time to run, and each idle runs the main-thread callbacks that show the toast
        // and finish the screen.
        for (int i = 0; i < 300 && !activity.isFinishing(); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertTrue("closed after sending", activity.isFinishing());
        assertEquals(activity.getString(R.string.feedback_success), ShadowToast.getTextOfLatestToast());
        List<JsonObject> sent = TestPicsApp.server.getFeedback();
        assertEquals(before + 1, sent.size());
        // The newest body is the last one in the list.
        JsonObject body = sent.get(sent.size() - 1);
        assertEquals("The pictures load slowly", body.get("feedback").getAsString());
        assertEquals("me@example.com", body.get("contact").getAsString());
        assertEquals("pics", body.get("app_id").getAsString());

        // Sent text is no draft: the next feedback starts empty.
        controller.pause().stop().destroy();
        // Coming back empty after a successful send shows that sending cleared the saved draft.
        FeedbackActivity next = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        assertEquals("", ((EditText) next.findViewById(R.id.et_feedback)).getText().toString());
    }

    @Test
    public void refusedTextStaysAsDraft() throws Exception {
        // Blank text enables the button (the code checks only for empty); the server refuses it.
        ActivityController<FeedbackActivity> controller = Robolectric.buildActivity(FeedbackActivity.class).setup();
        FeedbackActivity activity = controller.get();
        ((EditText) activity.findViewById(R.id.et_feedback)).setText("   ");
        activity.findViewById(R.id.btn_submit).performClick();
        String failure = activity.getString(R.string.feedback_failure);
        // This uses the same polling as the send above, but it stops once the failure toast shows.
        for (int i = 0; i < 300 && !failure.equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(failure, ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        controller.pause().stop().destroy();
        FeedbackActivity again = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
        // The blank text survives closing and reopening, so a refused send leaves the draft in
        // place.
        assertEquals("   ", ((EditText) again.findViewById(R.id.et_feedback)).getText().toString());
    }
}
