/*
 * Checks push registration on the ESPushManager singleton, which the Application has already set
 * up when the tests run. The first test lets start-up settle and checks the Umeng agent's
 * handlers. It then calls the agent's register callback by hand: a failure must leave the
 * third-party token and the listener untouched, and a success must store a UMENG token and report
 * it. The second test feeds the Xiaomi and Meizu receivers several results and expects only
 * successful registrations with an id to replace the manufacturer token, each one reported to the
 * listener.
 */
package com.obvito.lib.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;
import com.obvito.lib.push.pushtoken.MeizuReceiver;
import com.obvito.lib.push.pushtoken.XiaomiReceiver;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Push registration, which the Application starts. */
@RunWith(RobolectricTestRunner.class)
public class ESPushManagerTest {
    private final ESPushManager pm = ESPushManager.getInstance();
    /**
     * Tokens reported by the manager's change listener, in order.
     */
    private final List<ESPushManager.DeviceToken> changes = new ArrayList<>();

    @Before
    public void setUp() {
        // A fresh listener for each test, so changes holds only that test's reports.
        pm.setDeviceTokenChangeListener(changes::add);
    }

    /**
     * The app's start sets up the Umeng agent with the manager's handlers and registers every vendor
     * channel. On this host the agoo channel never answers and no vendor push service exists, so no
     * token arrives; the agent then reports the outcome through the callback init handed it.
     */
    @Test
    public void appStartRegistersUmengAndReportsItsToken() throws Exception {
        // About a second of real time with the looper drained between sleeps, so registration work
        // on other threads can post its results.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(pm.mPushAgent.getMessageHandler() instanceof UmengMessageHandler);
        assertTrue(pm.mPushAgent.getNotificationClickHandler() instanceof UmengNotificationClickHandler);
        // Start-up reported no token, so the callback calls below are the only source of changes.
        assertTrue(changes.isEmpty());

        IUmengRegisterCallback callback = pm.mPushAgent.getRegisterCallback();
        // Kept to check that a failure leaves the very same token object in place.
        ESPushManager.DeviceToken before = pm.getThirdpartyToken();
        callback.onFailure("-1", "no channel");
        assertTrue(changes.isEmpty());
        assertSame(before, pm.getThirdpartyToken());
        callback.onSuccess("umeng-token-1");
        assertEquals(ESPushManager.TokenType.UMENG, pm.getThirdpartyToken().tokenType);
        assertEquals("umeng-token-1", pm.getThirdpartyToken().deviceToken);
        // The listener gets the same object the manager stores.
        assertSame(pm.getThirdpartyToken(), changes.get(0));
    }

    /** The vendor receivers keep a token only from a successful registration with an id. */
    @Test
    public void vendorReceiversKeepOnlySuccessfulRegistrations() {
        Application app = RuntimeEnvironment.getApplication();
        XiaomiReceiver xiaomi = new XiaomiReceiver();
        // Rejected for its nonzero result code; the next two carry a command other than register
        // and a register with no ids, and the Meizu status has an empty id.
        xiaomi.onReceiveRegisterResult(app, new MiPushCommandMessage("register", Arrays.asList("mi-1"), 70000001L));
        xiaomi.onReceiveRegisterResult(app, new MiPushCommandMessage("set-alias", Arrays.asList("mi-2"), 0L));
        xiaomi.onReceiveRegisterResult(app, new MiPushCommandMessage("register", Collections.emptyList(), 0L));
        new MeizuReceiver().onRegisterStatus(app, new RegisterStatus(""));
        assertTrue(changes.isEmpty());

        // A register command with result 0 and an id is accepted.
        xiaomi.onReceiveRegisterResult(app, new MiPushCommandMessage("register", Arrays.asList("mi-3"), 0L));
        assertEquals(ESPushManager.TokenType.XIAOMI, pm.getManufacturerToken().tokenType);
        assertEquals("mi-3", pm.getManufacturerToken().deviceToken);
        // The later Meizu token replaces the Xiaomi one in the single manufacturer token slot.
        new MeizuReceiver().onRegisterStatus(app, new RegisterStatus("mz-1"));
        assertEquals(ESPushManager.TokenType.MEIZU, pm.getManufacturerToken().tokenType);
        assertEquals("mz-1", pm.getManufacturerToken().deviceToken);
        assertEquals(2, changes.size());
    }
}
