/*
 * Drives the account session through foreground notifications. It signs in with QQ, then checks
 * that a foreground refresh restores the stored profile from the server. After a second sign-in to
 * the same account from another device, the next foreground must open ForceSignoutActivity. The
 * test then plays that screen: it checks the title and that the description names the other
 * device's model, taps OK, and expects the account signed out, its app data emptied and a sign-in
 * screen requested. Each step relies on the session the step before it left on the shared
 * ESAccountManager and test server, so the order matters.
 */
package com.obvito.lib.account;

import static com.obvito.pics.TestPicsApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import com.bstoneinfo.pics.R;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.app.ESNotification;
import com.obvito.pics.TestPicsApp;
import com.obvito.pics.main.ForceSignoutActivity;
import com.obvito.pics.main.MainActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** The session is verified on each return to the foreground; a 401 forces a sign-out. */
@RunWith(RobolectricTestRunner.class)
public class ESAccountManagerTest {
    private final ESAccountManager accounts = ESAccountManager.sharedInstance;

    /**
     * Posts APP_ENTER_FOREGROUND on the main thread through the default center; the test relies on
     * this alone to start the session check and profile refresh.
     */
    private static void foreground() {
        ESApplicationHelper.defaultNotificationCenter.notifyOnMainThread(ESNotification.APP_ENTER_FOREGROUND);
    }

    /** Another device signs in to the same account, straight at the server. */
    private static void signinElsewhere(String model) throws Exception {
        // Goes straight to the server with HttpURLConnection so the app's own session is
        // untouched; the body reuses the QQ openid 'o1' but with device_id 'other', so the server
        // sees the same account from a second device.
        HttpURLConnection c = (HttpURLConnection) new URL(TestPicsApp.server.getBaseUrl() + "/v1/account/signin").openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("{subaccount:{QQ:{auth_info:{openid:'o1'},user_info:{}}},device_info:{device_model:'" + model
                    + "',device_id:'other'}}").getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code sends the request; closing the input stream then releases the
        // connection.
        assertEquals(200, c.getResponseCode());
        c.getInputStream().close();
    }

    @Test
    public void verifyRefreshesProfileAndSessionTakenElsewhereForcesSignout() throws Exception {
        // MainActivity has to be running because the forced sign-out is seen by watching which
        // activity it starts; EXTRA_NO_SPLASH keeps the splash out of the way at launch.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("EXTRA_NO_SPLASH", true)).setup();
        accounts.signin(ESAccountManager.ESSubAccount.QQ, new JSONObject("{openid:'o1'}"),
                new JSONObject("{nickname:'Ann'}"), null);
        waitFor(accounts::isSignin);
        assertTrue(accounts.getAppData().has("following_count"));

        // Plants a stale nickname with a synchronous commit, so the wait below passes only once
        // the foreground refresh writes the server's 'Ann' back.
        accounts.getSessionPreferences().edit().putString("nickname", "stale").commit();
        foreground();
        waitFor(() -> "Ann".equals(accounts.getSessionPreferences().getString("nickname", "")));

        signinElsewhere("Pixel 9");
        foreground();
        // A one-element array lets the lambda store the match, since locals a lambda captures must
        // be effectively final.
        Intent[] next = {null};
        // The splash may open first on a return to the foreground.
        waitFor(() -> {
            Intent started = Shadows.shadowOf(main.get()).getNextStartedActivity();
            if (started != null && ForceSignoutActivity.class.getName().equals(started.getComponent().getClassName())) {
                next[0] = started;
            }
            return next[0] != null;
        });
        assertEquals("SessionError", next[0].getStringExtra("EXTRA_ERROR"));

        // The captured intent is replayed into a new ForceSignoutActivity, so the screen is built
        // from exactly what the account manager sent.
        ForceSignoutActivity force = Robolectric.buildActivity(ForceSignoutActivity.class, next[0]).setup().get();
        assertEquals(force.getString(R.string.force_signout_title),
                ((TextView) force.findViewById(R.id.tv_status)).getText().toString());
        assertTrue(((TextView) force.findViewById(com.obvito.lib.R.id.tv_descr)).getText().toString().contains("Pixel 9"));
        force.findViewById(com.obvito.lib.R.id.button_ok).performClick();
        waitFor(() -> !accounts.isSignin());
        // The signed-out account's app data goes with its session.
        assertEquals(0, accounts.getAppData().length());
        Intent signin = Shadows.shadowOf(force).getNextStartedActivity();
        assertNotNull(signin);
        assertTrue(signin.getBooleanExtra("EXTRA_SIGNIN", false));
        assertTrue(force.isFinishing());
        // Destroys the activity the controller built so it does not outlive the test.
        main.destroy();
    }
}
