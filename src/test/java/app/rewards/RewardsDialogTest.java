package app.rewards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.widget.TextView;

import com.bstoneinfo.pics.R;
import com.obvito.lib.ad.ESAdObject;
import com.obvito.pics.settings.NewSettingsActivity;
import com.obvito.pics.settings.NewSettingsActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

/**
 * J46: the rewards dialog from the profile menu's "Remove ads" row. Payment goes through
 * ESSocialPay to WeChat (served SDK) or Alipay; the billing stand-in never takes a payment, so
 * every attempt fails and the ads stay.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardsDialogTest {
    final Application app = RuntimeEnvironment.getApplication();

    void install(String packageName, String signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        if (signature != null) {
            info.signatures = new Signature[]{new Signature(signature)};
        }
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Taps pay and waits for the toast that answers it. */
    static void pay(Dialog dialog, String expectedToast) throws InterruptedException {
        ShadowToast.reset();
        dialog.findViewById(com.obvito.lib.R.id.tv_ok).performClick();
        for (int i = 0; i < 300 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(expectedToast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void payAttemptsFailAndAdsStay() throws Exception {
        NewSettingsActivity menu = Robolectric.buildActivity(NewSettingsActivity.class).setup().get();
        assertNull(NewSettingsActivityTest.clickRow(menu, "Remove ads"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        int[] amounts = {R.id.rb_amount1, R.id.rb_amount2, R.id.rb_amount3, R.id.rb_amount4, R.id.rb_amount5, R.id.rb_amount6};
        String[] shown = {"¥3", "¥6", "¥9", "¥18", "¥36", "¥72"};
        for (int i = 0; i < amounts.length; i++) {
            assertEquals(shown[i], ((TextView) dialog.findViewById(amounts[i])).getText().toString());
        }
        dialog.findViewById(R.id.rb_amount3).performClick();

        // WeChat pay is chosen first; neither app is installed yet.
        pay(dialog, "WeChat is not installed");
        Field f = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
        f.setAccessible(true);
        install("com.tencent.mm", (String) f.get(null));
        pay(dialog, "Payment failed");

        dialog.findViewById(R.id.layout_alipay).performClick();
        assertTrue(((android.widget.CheckBox) dialog.findViewById(R.id.cb_alipay)).isChecked());
        pay(dialog, "Alipay is not installed");
        install("com.eg.android.AlipayGphone", null);
        pay(dialog, "Payment failed");

        assertTrue("the dialog stays for another try", dialog.isShowing());
        assertFalse(RewardsManager.instance.isAdFree());
        assertTrue("ads stay on", ESAdObject.isAdEnable());
    }
}
