package com.obvito.pics.settings;

import static com.obvito.pics.TestPicsApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.obvito.lib.account.ESAccountManager;
import com.obvito.pics.main.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


/** Sign out from the Settings screen's logout cell (LogoutButtonFrame). */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /** Signs in with a WeChat identity through the account manager's own call to the server. */
    public static void signIn(String openid) throws Exception {
        ESAccountManager am = ESAccountManager.sharedInstance;
        am.signin(ESAccountManager.ESSubAccount.Weixin, new JSONObject().put("openid", openid),
                new JSONObject().put("nickname", "Tester"), null);
        waitFor(am::isSignin);
        assertTrue("signed in", am.isSignin());
    }

    @Test
    public void signOutClearsSessionAndOpensMain() throws Exception {
        signIn("settings-signout");
        ESAccountManager am = ESAccountManager.sharedInstance;
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals("no screen of its own on a tap", null, NewSettingsActivityTest.clickRow(settings, "Sign out"));
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !am.isSignin());
        assertFalse(am.isSignin());
        assertEquals("", am.getSessionPreferences().getString("SigninSubAccount", ""));
        Intent main = shadowOf(settings.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(main.getBooleanExtra("EXTRA_NO_SPLASH", false));
    }
}
