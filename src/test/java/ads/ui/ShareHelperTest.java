package ads.ui;

import static com.obvito.pics.TestPicsApp.install;
import static com.obvito.pics.TestPicsApp.waitFor;
import static com.obvito.pics.settings.NewSettingsActivityTest.clickRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.bstoneinfo.pics.wxapi.WXEntryActivity;
import com.obvito.lib.app.ESConfig;
import com.obvito.lib.opensocial.weibo.WBShareActivity;
import com.obvito.lib.utils.ESFileUtils;
import com.obvito.lib.utils.ESUtils;
import com.obvito.pics.main.MainActivity;
import com.obvito.pics.settings.NewSettingsActivity;
import com.obvito.pics.TestPicsApp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * "Share this app" from the profile menu to WeChat, Moments, QQ, QZone and Weibo. The test
 * plays the installed apps: WeChat (with its signature) through the served SDK; QQ and QZone
 * through the QQ SDK stand-in, and Weibo through WBShareActivity on the Weibo SDK stand-in, both
 * of which report that the client can take no share.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareHelperTest {
    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        TestPicsApp.useThisTestsApp();
    }

    /** Opens the profile menu, taps "Share this app" and then the target; returns what was started. */
    static Intent share(NewSettingsActivity menu, String target) {
        assertNull(clickRow(menu, "Share this app"));
        return clickRow(menu, target);
    }

    static void waitForToast(String text) throws InterruptedException {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void shareAppToEachTarget() throws Exception {
        install("com.tencent.mm");
        install("com.tencent.mobileqq");
        install("com.qzone");
        install("com.sina.weibo");
        // The main screen fetches the share images first.
        Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class).putExtra("EXTRA_NO_SPLASH", true)).setup();
        String imageUrl = ESConfig.<String>getList("opensocial", "app_share", "image").get(0);
        File image = new File(ESFileUtils.getFileFolder() + "appshare/" + ESUtils.getMD5(imageUrl));
        waitFor(image::exists);
        NewSettingsActivity menu = Robolectric.buildActivity(NewSettingsActivity.class).setup().get();
        String title = ESConfig.<String>getList("opensocial", "app_share", "title").get(0);
        String targetUrl = ESConfig.getString("opensocial", "target_url");

        for (String target : new String[]{"WeChat", "Moments"}) {
            Intent toWeChat = share(menu, target);
            assertEquals("com.tencent.mm", toWeChat.getComponent().getPackageName());
            SendMessageToWX.Req req = new SendMessageToWX.Req(toWeChat.getExtras());
            assertEquals(target.equals("WeChat") ? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline, req.scene);
            assertEquals(targetUrl, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
            if (target.equals("WeChat")) {
                assertEquals(title, req.message.title);
                // WeChat answers "sent" through the app's wxapi.WXEntryActivity.
                SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
                resp.errCode = 0;
                resp.transaction = req.transaction;
                TestPicsApp.replyAsWeChat(toWeChat, resp);
                waitForToast("Shared");
            }
        }
        for (String target : new String[]{"QQ", "Qzone"}) {
            ShadowToast.reset();
            assertNull(share(menu, target));
            waitForToast("Share failed");
        }

        ShadowToast.reset();
        Intent toWeibo = share(menu, "Weibo");
        assertEquals(WBShareActivity.class.getName(), toWeibo.getComponent().getClassName());
        assertEquals(title, toWeibo.getStringExtra("title"));
        assertEquals(targetUrl, toWeibo.getStringExtra("targetUrl"));
        assertEquals(image.getPath(), toWeibo.getStringExtra("imagePath"));
        assertTrue(Robolectric.buildActivity(WBShareActivity.class, toWeibo).setup().get().isFinishing());
        waitForToast("Share failed");
    }

    @Test
    public void shareBeforeShareImagesArrive() throws Exception {
        // Without the main screen's download there is no share image: WeChat still gets the link.
        install("com.tencent.mm");
        NewSettingsActivity menu = Robolectric.buildActivity(NewSettingsActivity.class).setup().get();
        assertEquals("com.tencent.mm", share(menu, "Moments").getComponent().getPackageName());
    }

    @Test
    public void targetNotInstalledIsNamed() throws Exception {
        NewSettingsActivity menu = Robolectric.buildActivity(NewSettingsActivity.class).setup().get();
        for (String[] target : new String[][]{{"WeChat", "WeChat"}, {"Weibo", "Weibo"}, {"QQ", "QQ"}}) {
            assertNull(share(menu, target[0]));
            waitForToast(target[1] + " is not installed");
        }
    }
}
