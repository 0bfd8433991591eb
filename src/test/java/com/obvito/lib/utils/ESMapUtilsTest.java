/*
 * Builds a two-level map by hand and checks how ESMapUtils resolves dotted paths and [n] indexes.
 * It also checks what comes back when a path runs past a list's end or into a value that is not a
 * map.
 */
package com.obvito.lib.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The config is read with dotted keys and list indexes through ESMapUtils. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ESMapUtilsTest {
    @Test
    public void dottedKeysAndIndexesWalkNestedMaps() {
        Map<String, Object> ads = new HashMap<>();
        ads.put("list", Arrays.asList("a", "b"));
        ads.put("separate", 8);
        Map<String, Object> root = new HashMap<>();
        root.put("ads", ads);
        assertEquals(8, ESMapUtils.getInteger(root, 0, "ads.separate"));
        // Path parts may be split across arguments and combined with an index.
        assertEquals("b", ESMapUtils.getObject(root, "ads", "list[1]"));
        // Index 2 is past the two-item list, so the result is null rather than an exception.
        assertNull(ESMapUtils.getObject(root, "ads.list[2]"));
        // ads.separate is the number 8, so walking further finds nothing and the default 5 is
        // returned.
        assertEquals(5, ESMapUtils.getInteger(root, 5, "ads.separate.more"));
    }
}
