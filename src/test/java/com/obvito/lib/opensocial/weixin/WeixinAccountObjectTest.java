/*
 * Walks WeChat sign-in through its two failures using WeixinSignInTest's helpers. With WeChat
 * absent, the tap shows a toast and sends no request. Once WeChat is installed, a reply with
 * errCode -4 and no code shows the login-failed toast. Either way the account stays signed out and
 * the prompt stays open.
 */
package com.obvito.lib.opensocial.weixin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.bstoneinfo.pics.R;
import com.obvito.lib.account.ESAccountManager;
import com.obvito.pics.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** WeChat sign-in's error paths: WeChat missing, then WeChat denying the sign-in. */
@RunWith(RobolectricTestRunner.class)
public class WeixinAccountObjectTest {

    @Test
    public void weixinMissingOrDeniedLeavesUserSignedOut() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Opens the sign-in prompt and taps WeChat before com.tencent.mm is installed.
        MainActivity main = WeixinSignInTest.tapWeixinOnPrompt(app);
        assertEquals("WeChat is not installed", ShadowToast.getTextOfLatestToast());
        assertNull("no request without WeChat", shadowOf(app).getNextStartedActivity());

        // Installing the package lets the second tap reach WeChat; its request is then taken from
        // the app's started activities.
        com.obvito.pics.TestPicsApp.install("com.tencent.mm");
        main.findViewById(R.id.login_weixin).performClick();
        ShadowLooper.idleMainLooper();
        WeixinSignInTest.answerAsWeChat(shadowOf(app).getNextStartedActivity(), -4, null);
        // The reply is handled on the main thread, so the looper is drained before the toast is
        // read.
        ShadowLooper.idleMainLooper();
        assertEquals(main.getString(R.string.login_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(ESAccountManager.sharedInstance.isSignin());
        assertNotNull("prompt stays for another try", main.findViewById(R.id.login_weixin));
    }
}
