/*
 * Sends the push receiver a hot-search payload as a broadcast and checks two results. The first is
 * the pair of activities the receiver starts. The second is the feedback event the app posts to
 * the test server, which is polled because it arrives later than the activities.
 */
package com.obvito.pics.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.obvito.pics.TestPicsApp;
import com.obvito.pics.imagelist.WebImageListActivity;
import com.obvito.pics.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class NotificationReceiverTest {

    /** The push tap opens the main screen with the keyword's list above it, and reports the push search. */
    @Test
    public void hotSearchPushOpensListAndSendsFeedback() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent push = new Intent().setComponent(new ComponentName(app, NotificationReceiver.class));
        // The payload is JSON inside the "extra" string. The action selects hot-search handling,
        // and data.title is expected to become the list's keyword even though data.key is empty.
        // notification.topic and description are expected back in the event's extra.
        push.putExtra("extra", "{\"action\":\"hot_search\",\"data\":{\"title\":\"夏日海边\",\"key\":\"\"},"
                + "\"notification\":{\"topic\":\"hot\",\"description\":\"今日热搜\"}}");
        app.sendBroadcast(push);
        // Runs the posted main-thread work, so the started activities are recorded before they are
        // read.
        ShadowLooper.idleMainLooper();

        // Robolectric hands started activities back last first: the list, then the main screen beneath it.
        Intent list = Shadows.shadowOf(app).getNextStartedActivity();
        Intent main = Shadows.shadowOf(app).getNextStartedActivity();
        assertNotNull(main);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(WebImageListActivity.class.getName(), list.getComponent().getClassName());
        assertEquals("夏日海边", list.getStringExtra("key"));
        // The test expects this push path to give the list a reportPlacement of 7.
        assertEquals(7, list.getIntExtra("reportPlacement", 0));

        JsonObject event = null;
        // Polls up to 300 rounds, 100 ms apart (about 30 s), running the main looper each round.
        // If more than one pshmsg event is present, the last one in the list is kept.
        for (int i = 0; i < 300 && event == null; i++) {
            for (JsonObject e : TestPicsApp.server.getRecommendEvents()) {
                if ("pshmsg".equals(e.get("action").getAsString())) {
                    event = e;
                }
            }
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertNotNull(event);
        assertEquals("夏日海边", event.get("search_word").getAsString());
        assertEquals("hot", event.getAsJsonObject("extra").get("topic").getAsString());
        assertTrue(event.getAsJsonObject("extra").has("description"));
    }
}
