/*
 * Signs in with WeChat from MainActivity's sign-in prompt and checks that a favourite saved while
 * signed out moves to the account. The static helpers, which WeixinAccountObjectTest also uses,
 * open the prompt and tap its WeChat button. A second helper answers the request WeChat would
 * receive with a SendAuth response. After a successful answer the test waits for the prompt to
 * close, then checks the Weixin sub-account and both favourite databases.
 */
package com.obvito.lib.opensocial.weixin;

import static com.obvito.pics.TestPicsApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.bstoneinfo.pics.R;
import com.bstoneinfo.pics.wxapi.WXEntryActivity;
import com.obvito.lib.account.ESAccountManager;
import com.obvito.pics.TestPicsApp;
import com.obvito.pics.data.PictureItem;
import com.obvito.pics.favorite.FavoriteDatabase;
import com.obvito.pics.main.MainActivity;
import com.tencent.mm.opensdk.modelmsg.SendAuth;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;


/**
 * Sign-in from the prompt with WeChat. The test plays the WeChat app: it is "installed"
 * with WeChat's signature, takes the SendAuth request the SDK sends it, and answers through the
 * app's wxapi.WXEntryActivity with the intent the SDK would deliver.
 */
@RunWith(RobolectricTestRunner.class)
public class WeixinSignInTest {

    /** Answers WeChat's login request with a SendAuth.Resp of this errCode and code. */
    static void answerAsWeChat(Intent request, int errCode, String code) throws Exception {
        // Rebuilds the request from its extras only to copy its transaction into the response,
        // tying the reply to this request.
        SendAuth.Req req = new SendAuth.Req(request.getExtras());
        SendAuth.Resp resp = new SendAuth.Resp();
        resp.errCode = errCode;
        resp.code = code;
        resp.transaction = req.transaction;
        TestPicsApp.replyAsWeChat(request, resp);
    }

    static MainActivity tapWeixinOnPrompt(Application app) {
        // EXTRA_SIGNIN opens the sign-in prompt and EXTRA_NO_SPLASH skips the splash.
        Intent intent = new Intent(app, MainActivity.class).putExtra("EXTRA_SIGNIN", true).putExtra("EXTRA_NO_SPLASH", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        // Clears activities started during setup, so the caller's next getNextStartedActivity
        // returns only what the WeChat tap starts.
        shadowOf(app).clearNextStartedActivities();
        main.findViewById(R.id.login_weixin).performClick();
        // The tap's work runs on the main looper; idling lets it finish before the activity is
        // returned.
        ShadowLooper.idleMainLooper();
        return main;
    }

    @Test
    public void weixinSignInMovesAnonymousFavoritesToAccount() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PictureItem pic = new PictureItem();
        // The picture's url points at the test server; its url path is the favourite key checked
        // after sign-in.
        pic.parseJson(new JSONObject().put("search_word", "cat")
                .put("pic_attrs", new JSONObject().put("url", TestPicsApp.server.getBaseUrl() + "/images/p01.png")));
        // The empty name opens the signed-out favourites database that the sign-in should empty.
        new FavoriteDatabase("").addFavorite(pic, null);
        TestPicsApp.install("com.tencent.mm");

        MainActivity main = tapWeixinOnPrompt(app);
        Intent request = shadowOf(app).getNextStartedActivity();
        assertNotNull("login request sent to WeChat", request);
        // The request must target WeChat's package, the one installed above.
        assertEquals("com.tencent.mm", request.getComponent().getPackageName());

        answerAsWeChat(request, 0, "wx-code-1");
        ESAccountManager am = ESAccountManager.sharedInstance;
        // The prompt closing marks the end of the sign-in, so the state checks below wait on it.
        waitFor(() -> main.findViewById(R.id.login_weixin) == null);
        assertTrue(am.isSignin());
        assertEquals(ESAccountManager.ESSubAccount.Weixin, am.getSigninSubAccount());
        // The no-argument FavoriteDatabase is expected to be the account's, holding the picture's
        // url path under 'Favorite'.
        assertTrue("anonymous favourite moved to the account", new FavoriteDatabase().isFavoriteKey("Favorite", pic.getUrlPath()));
        assertFalse("anonymous database emptied", new FavoriteDatabase("").hasFavorites());
        // The prompt closed itself after the sign-in.
        assertEquals(null, main.findViewById(R.id.login_weixin));
    }
}
