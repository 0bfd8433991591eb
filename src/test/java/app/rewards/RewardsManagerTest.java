package app.rewards;

import static com.obvito.pics.TestPicsApp.waitFor;
import static org.junit.Assert.assertEquals;

import com.obvito.lib.account.ESAccountManager;
import com.obvito.lib.ad.ESAdObject;
import com.obvito.pics.TestPicsApp;
import com.obvito.pics.settings.SettingsActivityTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The ad-free rule: ads go when the device has given 3 or more, or the account 9 or more,
 * as the server reports it in the sign-in agent "adfi"; account rewards leave on sign-out.
 */
@RunWith(RobolectricTestRunner.class)
public class RewardsManagerTest {
    final ESAccountManager am = ESAccountManager.sharedInstance;

    /** Records payments (test-only hook), signs in again so the agent reports them, and checks the ads. */
    void assertAdFreeAfterPaid(boolean expected, int deviceAmount, int accountAmount, String accountId) throws Exception {
        if (am.isSignin()) {
            am.signout(null);
            waitFor(() -> !am.isSignin());
        }
        TestPicsApp.server.setPaid(am.getDeviceId(), deviceAmount);
        if (accountId != null) {
            TestPicsApp.server.setPaid(accountId, accountAmount);
        }
        SettingsActivityTest.signIn("rewards-rule");
        waitFor(() -> ESAdObject.isAdFree() == expected);
        assertEquals("device " + deviceAmount + ", account " + accountAmount, expected, ESAdObject.isAdFree());
        assertEquals(expected, RewardsManager.instance.isAdFree());
    }

    @Test
    public void deviceThreeOrAccountNineRemovesAds() throws Exception {
        assertAdFreeAfterPaid(false, 2, 0, null);
        String accountId = am.getAccountId();
        assertAdFreeAfterPaid(true, 3, 0, accountId);
        assertAdFreeAfterPaid(false, 0, 8, accountId);
        assertAdFreeAfterPaid(true, 0, 9, accountId);

        am.signout(null);
        waitFor(() -> !am.isSignin());
        assertEquals("account rewards leave with the account", false, ESAdObject.isAdFree());
    }
}
