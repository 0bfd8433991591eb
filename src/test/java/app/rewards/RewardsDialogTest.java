package app.rewards;

import static com.obvito.pics.TestPicsApp.install;
import static com.obvito.pics.TestPicsApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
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
import org.robolectric.shadows.ShadowToast;


/**
 * The rewards dialog from the profile menu's "Remove ads" row. Payment goes through
 * ESSocialPay to WeChat (served SDK) or Alipay; the billing stand-in never takes a payment, so
 * every attempt fails and the ads stay.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardsDialogTest {
    final Application app = RuntimeEnvironment.getApplication();

    /** Taps pay and waits for the toast that answers it. */
    static void pay(Dialog dialog, String expectedToast) throws InterruptedException {
        ShadowToast.reset();
        dialog.findViewById(com.obvito.lib.R.id.tv_ok).performClick();
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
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
        install("com.tencent.mm");
        pay(dialog, "Payment failed");

        dialog.findViewById(R.id.layout_alipay).performClick();
        assertTrue(((android.widget.CheckBox) dialog.findViewById(R.id.cb_alipay)).isChecked());
        pay(dialog, "Alipay is not installed");
        install("com.eg.android.AlipayGphone");
        pay(dialog, "Payment failed");

        assertTrue("the dialog stays for another try", dialog.isShowing());
        assertFalse(RewardsManager.instance.isAdFree());
        assertTrue("ads stay on", ESAdObject.isAdEnable());
    }
}
