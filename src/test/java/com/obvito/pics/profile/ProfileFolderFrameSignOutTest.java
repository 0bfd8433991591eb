package com.obvito.pics.profile;

import static com.obvito.pics.TestPicsApp.waitFor;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.bstoneinfo.pics.R;
import com.obvito.lib.account.ESAccountManager;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.pics.TestPicsApp;
import com.obvito.pics.main.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/**
 * The folder grid's sign-out rule: a folder sync still pending when the user signs out is dropped, and the
 * Profile grid must load again afterwards. (A class of its own: the app's singletons keep the
 * listeners of an earlier test's screens.)
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class ProfileFolderFrameSignOutTest {

    @Test
    public void signOutDuringFolderSyncLeavesTheGridWorking() throws Exception {
        String me = TestAccounts.signIn("j31-lee", "Lee");
        MainActivity main = TestAccounts.openProfileTab();
        waitFor(() -> main.findViewById(R.id.ll_create) != null);
        TestAccounts.callAsDevice("/folder/create", new JSONObject().put("parent_id", me).put("folder_name", "Later").put("is_private", false));

        // Back in the foreground the session check learns of the new folder and starts a folder
        // sync; the user signs out before the server answers it.
        ESApplicationHelper.defaultNotificationCenter.notifyOnMainThread("obvito.lib.common.APP_ENTER_FOREGROUND");
        ShadowLooper.idleMainLooper();
        for (int i = 0; i < 200 && shadowOf(Looper.getMainLooper()).isIdle(); i++) {
            Thread.sleep(50);
        }
        synchronized (TestPicsApp.server) {
            ShadowLooper.idleMainLooper();
            ESAccountManager.sharedInstance.localSignout(null);
            waitFor(() -> !ESAccountManager.sharedInstance.isSignin());
        }

        TestAccounts.signIn("j31-lee", "Lee");
        View root = main.getWindow().getDecorView();
        waitFor(() -> TestAccounts.findText(root, "Later") != null);
        assertNotNull("folders load after signing in again", TestAccounts.findText(root, "Later"));
    }
}
