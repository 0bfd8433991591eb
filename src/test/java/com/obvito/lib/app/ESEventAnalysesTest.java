package com.obvito.lib.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.obvito.lib.utils.ESUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Events go through ESEventAnalyses to the Umeng and Flurry adapters the application adds;
 * they wait for init, and debug builds send none. The build kind and the "not yet initialised"
 * state are process-wide, so the test sets them the way a fresh release process has them.
 * Umeng's UMConfigure class (class file 51, no stack map frames) fails the JVM's verifier unless
 * Robolectric instruments it, hence instrumentedPackages.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = {"com.umeng"})
public class ESEventAnalysesTest {
    private final List<String> sent = new ArrayList<>();

    private static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    @After
    public void restore() throws Exception {
        setStatic(ESUtils.class, "debug", null);
        setStatic(ESEventAnalyses.class, "appContext", ESApplicationHelper.getContext());
    }

    @Test
    public void eventsWaitForInitAndReachAdaptersOnlyInReleaseBuilds() throws Exception {
        ESEventAnalyses.addAdapter(new ESEventAnalyses.EventAdapter() {
            public void init(Context context) {
            }

            public void logEvent(String eventID, Map<String, String> params) {
                sent.add(eventID + (params == null ? "" : params.toString()));
            }

            public void reportError(String exception) {
            }

            public void reportError(Throwable error) {
            }
        });
        setStatic(ESUtils.class, "debug", false);
        setStatic(ESEventAnalyses.class, "appContext", null);

        ESEventAnalyses.event("First", "k", "v");
        ESEventAnalyses.event("Second");
        assertTrue(sent.isEmpty());

        // What StartActivity.enterMainScreen does; the Umeng and Flurry adapters start here.
        ESEventAnalyses.init(ESApplicationHelper.getContext());
        ESEventAnalyses.event("Third");
        int first = sent.indexOf("First{k=v}");
        assertTrue(first >= 0);
        assertEquals(first + 1, sent.indexOf("Second"));
        assertEquals("Third", sent.get(sent.size() - 1));

        setStatic(ESUtils.class, "debug", true);
        sent.clear();
        ESEventAnalyses.event("Fourth");
        assertTrue(sent.isEmpty());
    }
}
