/*
 * Checks how ESConfig is built and refreshed. The first test changes the body the test server
 * returns, posts APP_ENTER_FOREGROUND and counts APP_CONFIG_CHANGED notifications. A changed body
 * must be reloaded, an unchanged one answered with 304 and ignored, and a failing url replaced by
 * origin_url. The other two tests write a config with conditions and fragments straight into the
 * files directory, reload it and read the merged keys back. ESConfig.instance is shared by every
 * test in the process, so the @After step restores the asset config on the server and on disk and
 * reloads it.
 */
package com.obvito.lib.app;

import static com.obvito.pics.TestPicsApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obvito.lib.utils.ESFileUtils;
import com.obvito.pics.TestPicsApp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The config (asset + cached remote body + conditions) and its refresh from the server. */
@RunWith(RobolectricTestRunner.class)
public class ESConfigTest {
    private final ESNotificationCenter center = ESApplicationHelper.defaultNotificationCenter;

    /**
     * Reads the bundled asset from the source tree and points its server address at the test
     * server, so every body served or saved starts from the real config.
     */
    private static String baseConfig() throws Exception {
        return new String(Files.readAllBytes(Paths.get("src/main/assets/config.yml")), StandardCharsets.UTF_8)
                .replace("http://127.0.0.1:18080", TestPicsApp.server.getBaseUrl());
    }

    /**
     * The one key each served body changes, so its value shows which body is loaded; 0 comes back
     * when the key is missing.
     */
    private static int threshold() {
        return ESConfig.getInteger(0, "app.market_rate_alert_threshold");
    }

    /**
     * Edits the given JSON in place, so later bodies keep earlier edits such as the changed
     * remoteConfig url.
     */
    private void serve(JSONObject remote, int threshold) throws Exception {
        remote.getJSONObject("app").put("market_rate_alert_threshold", threshold);
        TestPicsApp.server.setRemoteConfig(remote.toString());
    }

    @After
    public void restore() throws Exception {
        // Observers are keyed by this test instance; removing them first keeps the reload below
        // from counting into a finished test.
        center.removeObservers(this);
        TestPicsApp.server.setRemoteConfig(baseConfig());
        // Overwrites the saved remote body under files/config so the next load drops whatever a
        // test wrote there.
        ESFileUtils.saveStringToFile(baseConfig(), new File(ESApplicationHelper.getContext().getFilesDir(), "config").getPath());
        ESConfig.instance.loadConfigFile();
    }

    @Test
    public void foregroundFetchesRemoteConfigOnceModifiedAndFallsBackToOriginUrl() throws Exception {
        // Counters live in arrays so the observer lambdas can increment them.
        int[] changed = {0};
        int[] otherName = {0};
        center.addObserver(this, ESNotification.APP_CONFIG_CHANGED, (o, arg) -> changed[0]++);
        center.addObserver(this, ESNotification.LOW_MEMORY_WARNING, (o, arg) -> otherName[0]++);
        JSONObject remote = new JSONObject(baseConfig());

        serve(remote, 40);
        center.notifyOnMainThread(ESNotification.APP_ENTER_FOREGROUND);
        waitFor(() -> changed[0] == 1);
        assertEquals(40, threshold());

        // The same body again: If-Modified-Since gets a 304 and nothing is reloaded.
        int notModified = TestPicsApp.server.getNotModifiedCount();
        center.notifyOnMainThread(ESNotification.APP_ENTER_FOREGROUND);
        // The count is taken before the notification, so the wait ends on exactly one more 304.
        waitFor(() -> TestPicsApp.server.getNotModifiedCount() == notModified + 1);
        assertEquals(1, changed[0]);

        // A url that fails (404) falls back to origin_url.
        remote.getJSONObject("common").getJSONObject("remoteConfig")
                .put("url", TestPicsApp.server.getBaseUrl() + "/missing/{vc}.json");
        serve(remote, 50);
        center.notifyOnMainThread(ESNotification.APP_ENTER_FOREGROUND);
        // Waits on both the count and the new value, since the notification alone does not prove
        // the origin_url body was the one loaded.
        waitFor(() -> changed[0] == 2 && threshold() == 50);
        // The observer is gone from here on, so the refresh to 60 must leave changed at 2.
        center.removeObservers(this);
        serve(remote, 60);
        center.notifyOnMainThread(ESNotification.APP_ENTER_FOREGROUND);
        waitFor(() -> threshold() == 60);
        // Drains any notification still queued on the main thread before the final counts are
        // read.
        ShadowLooper.idleMainLooper();
        // Removed observers hear nothing more; an observer of another name heard nothing at all.
        assertEquals(2, changed[0]);
        assertEquals(0, otherName[0]);
    }

    @Test
    public void conditionsMergeFirstMatchingCaseInWeightOrder() throws Exception {
        Calendar now = Calendar.getInstance();
        // Builds today as yyyymmdd; Calendar months start at 0, so month index 2 and day 5 give
        // (Y*100+3)*100+5, which is Y0305.
        long today = (now.get(Calendar.YEAR) * 100L + now.get(Calendar.MONTH) + 1) * 100 + now.get(Calendar.DAY_OF_MONTH);
        // A segment range from the device's own segment to itself makes that case match whatever
        // segment this install has.
        int seg = ESConfig.getSegment();
        JSONObject remote = new JSONObject(baseConfig());
        // Fragment 'big' is merged only through a case that lists it in using; the assertions
        // expect its app.save_close_area of 7.
        remote.put("fragments", new JSONObject("{big:{app:{save_close_area:7}}}"));
        // The assertions expect three things. Condition a's 'debug' case matches and its nested
        // date condition applies, so neither 'other' nor 'fallback' shows. b's t.light merges, but
        // t.w stays a's 'heavy'. Neither case of the list-form condition c matches.
        remote.put("conditions", new JSONObject("{"
                + "a:{weight:2,cases:["
                + "  {channels:['other'],config:{t:{ch:'other'}}},"
                + "  {channels:['debug'],segment:'" + seg + "-" + seg + "',app_starts_times:'1-',"
                + "   current_version:'-" + ESVersionManager.getAppVersionCode() + "',using:['big'],"
                + "   config:{t:{ch:'debug',w:'heavy'}},conditions:{n:[{date:'" + today + "',config:{t:{nested:true}}}]}},"
                + "  {config:{t:{ch:'fallback'}}}]},"
                + "b:{weight:1,cases:[{config:{t:{w:'light',light:true}}}]},"
                + "c:[{os_version:'1-2',config:{t:{os:'old'}}},{segment:'x',config:{t:{bad:true}}}]}"));
        ESFileUtils.saveStringToFile(remote.toString(), new File(ESApplicationHelper.getContext().getFilesDir(), "config").getPath());
        ESConfig.instance.loadConfigFile();

        assertEquals("debug", ESConfig.getString("t.ch"));
        assertEquals("heavy", ESConfig.getString("t.w"));
        assertTrue(ESConfig.getBoolean(false, "t.light"));
        assertTrue(ESConfig.getBoolean(false, "t.nested"));
        assertEquals(7, ESConfig.getInteger(0, "app.save_close_area"));
        assertFalse(ESConfig.exists("t.os"));
        assertFalse(ESConfig.exists("t.bad"));
        // The conditions and fragments blocks are used up by the merge and do not remain as keys.
        assertFalse(ESConfig.exists("conditions"));
        assertFalse(ESConfig.exists("fragments"));
    }

    @Test
    public void conditionsOfEqualWeightAllApply() throws Exception {
        JSONObject remote = new JSONObject(baseConfig());
        JSONObject conditions = new JSONObject();
        // Forty conditions with weights cycling 0, 1, 2, so many share a weight; each adds its own
        // many.cN key.
        for (int i = 0; i < 40; i++) {
            conditions.put("c" + i, new JSONObject("{weight:" + (i % 3) + ",cases:[{config:{many:{c" + i + ":true}}}]}"));
        }
        remote.put("conditions", conditions);
        ESFileUtils.saveStringToFile(remote.toString(), new File(ESApplicationHelper.getContext().getFilesDir(), "config").getPath());
        ESConfig.instance.loadConfigFile();

        // The first and the last condition both survive the merge, so conditions of equal weight
        // do not shut each other out.
        assertTrue(ESConfig.getBoolean(false, "many.c0"));
        assertTrue(ESConfig.getBoolean(false, "many.c39"));
    }
}
