/*
 * Runs ReportRequest and an ESUrlJsonDataSource against the test server and records each outcome
 * as a string in results. report posts a keyword report and appends succ or failed. load builds a
 * list source from a URL, a cache time and a fixed cache key, then appends net N, cache N or
 * failed. The first test checks the posted body, the app package header and a list loaded from the
 * network. The second checks the invalid-session hook, the fallback to a stale cache and a failure
 * when no cache may be used. restore clears the hook and the session after each test.
 */
package app.pic.sync;

import static com.obvito.pics.TestPicsApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.obvito.lib.account.ESAccountManager;
import com.obvito.lib.app.ESVersionManager;
import com.obvito.lib.common.connection.ESServerConnection;
import com.obvito.lib.data.ESDataSource;
import com.obvito.lib.data.ESUrlJsonDataSource;
import com.obvito.lib.utils.ESFileUtils;
import com.obvito.pics.TestPicsApp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The app's request classes against the server replacement: ServerRequest and ESUrlJsonDataSource. */
@RunWith(RobolectricTestRunner.class)
public class ServerRequestTest {
    /**
     * Outcomes appended by the callbacks; load clears it, report does not.
     */
    private final List<String> results = new ArrayList<>();

    /** As ReportFrame sends a keyword report. */
    private void report(String word) {
        ReportRequest request = new ReportRequest(1, 2, word);
        request.attachListener(new ReportRequest.ReportCallback() {
            public void onFailed() {
                results.add("failed");
            }

            public void succ() {
                results.add("succ");
            }
        });
        // Since results is not cleared here, callers wait for a specific value rather than for any
        // entry.
        request.start();
    }

    /** A list source the way RecommendFrame builds one: "items" of a GET under recommend.query. */
    private void load(String url, int cacheMinutes) throws InterruptedException {
        results.clear();
        ESUrlJsonDataSource<String> source = new ESUrlJsonDataSource<String>("items") {
            protected String parseItem(JSONObject item) {
                return item.optString("keyword");
            }

            protected String getUrl() {
                return url;
            }

            // The cache key is the same for every URL, so a list cached from one URL is what a
            // later load of another URL can fall back to.
            protected String getCacheKey(String url) {
                return "ServerRequestTest-list";
            }
        };
        // Minutes a cached copy counts as fresh; 0 is passed where no cached copy should be used.
        source.setCacheMinutes(cacheMinutes);
        source.addListener(new ESDataSource.ESDataSourceListener<String>() {
            public void onBeginLoading() {
            }

            public void onLoadFailed(Exception e) {
                results.add("failed");
            }

            public void onLoadSuccess(List<String> list, boolean dataEnd) {
                // Records where the list came from and its size, e.g. net 5 or cache 5.
                results.add((source.isLoadFromCache() ? "cache " : "net ") + list.size());
            }
        });
        source.loadData();
        // results was cleared above, so its first entry belongs to this load.
        waitFor(() -> !results.isEmpty());
    }

    private static String list() {
        // Appends a list path to the recommend.query API base.
        return ServerRequest.getServerApi("recommend.query") + "/picset/1";
    }

    @After
    public void restore() {
        // Clears the hook and the session, so the invalid session from the second test does not
        // carry into other tests.
        ESServerConnection.setAccountInvalidHook(null);
        ESAccountManager.sharedInstance.getSessionPreferences().edit().clear().commit();
    }

    @Test
    public void reportPostsWithAppHeaderAndListLoadsItems() throws Exception {
        report("tigers");
        waitFor(() -> results.contains("succ"));
        List<JsonObject> reports = TestPicsApp.server.getReports();
        // The newest stored report is this one, since succ was seen before it is read.
        JsonObject sent = reports.get(reports.size() - 1);
        assertEquals("tigers", sent.get("search_word").getAsString());
        assertEquals(ESAccountManager.sharedInstance.getDeviceId(), sent.get("device_id").getAsString());
        // The server keeps the header per path; here it is read for the searchword report
        // endpoint.
        assertEquals("android:" + RuntimeEnvironment.getApplication().getPackageName() + ":" + ESVersionManager.getAppVersionCode(),
                TestPicsApp.server.getAppPackageHeader("/v1/report/searchword"));

        load(list(), 0);
        // Any non-empty network list passes; net 0 would mean no items were parsed.
        assertTrue(results.get(0).startsWith("net ") && !results.get(0).equals("net 0"));
    }

    @Test
    public void errorPathsReachHookThenListenerAndStaleCacheServesFailedFetch() throws Exception {
        // A session the server does not know: meta.code 401 goes to the hook, then to the listener
        // when the hook leaves it.
        ESAccountManager.sharedInstance.getSessionPreferences().edit().putString("session_id", "gone")
                .putString("AccountInfo", "{\"account_id\":\"qqnobody\"}").commit();
        String[] hook = {null};
        // Keeps the error name the hook receives, so it can be checked after the listener reports
        // failed.
        ESServerConnection.setAccountInvalidHook((error, info) -> {
            hook[0] = error;
            return false;
        });
        report("lions");
        waitFor(() -> results.contains("failed"));
        assertEquals("SessionInvalid", hook[0]);

        // A fetch that fails (404) falls back to a stale cached copy, and fails without one.
        load(list(), 1);
        // Ages every cached file by ten minutes, past the one-minute limit, so the next load
        // cannot treat the copy as fresh.
        for (File f : new File(ESFileUtils.getCacheFolder()).listFiles()) {
            f.setLastModified(System.currentTimeMillis() - 10 * 60 * 1000);
        }
        // The URL differs but the cache key is the same, so after the 404 the stale list is
        // served; results.toString() is the failure message.
        load(TestPicsApp.server.getBaseUrl() + "/no-such-list", 1);
        assertTrue(results.toString(), results.get(0).startsWith("cache ") && !results.get(0).equals("cache 0"));
        // With cache time 0, the same 404 ends in failed instead of the stale list.
        load(TestPicsApp.server.getBaseUrl() + "/no-such-list", 0);
        assertEquals("failed", results.get(0));
    }
}
