/*
 * Sends analytics events and error reports to every registered EventAdapter. Adapters are added
 * with addAdapter and then initialized by init. Events logged before init are queued, at most 200,
 * and sent ahead of the first event logged after init. In debug builds nothing reaches the
 * adapters: events are dropped and errors go to ESUtils.debugAssert.
 */
package com.obvito.lib.app;

import android.content.Context;
import android.text.TextUtils;

import com.obvito.lib.utils.ESUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ESEventAnalyses {
    public interface EventAdapter {
        void init(Context context);

        void logEvent(String eventID, Map<String, String> params);

        void reportError(String exception);

        void reportError(Throwable error);
    }

    private static class PendingEvent {
        String name;
        Map<String, String> params;
    }

    /**
     * init initializes only the adapters present when it runs; later additions receive events
     * without init.
     */
    private static final List<EventAdapter> adapters = new ArrayList<>();
    private static Context appContext;
    private static final ArrayList<PendingEvent> pendingEvents = new ArrayList<>();

    public static void addAdapter(EventAdapter adapter) {
        adapters.add(adapter);
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
        for (EventAdapter adapter : adapters) {
            adapter.init(context);
        }
    }

    private static void logToAdapters(String eventID, Map<String, String> param) {
        // In debug builds queued events are dropped here as well.
        if (!ESUtils.isDebug()) {
            for (EventAdapter adapter : adapters) {
                adapter.logEvent(eventID, param);
            }
        }
    }

    private static void dispatchEvent(String eventID, Map<String, String> param) {
        if (TextUtils.isEmpty(eventID)) {
            return;
        }
        // A null appContext means init has not run. Events past the 200th are discarded, and the
        // queue is flushed only when a later event arrives, not by init itself.
        if (appContext == null) {
            if (pendingEvents.size() < 200) {
                PendingEvent pendingEvent = new PendingEvent();
                pendingEvent.name = eventID;
                pendingEvent.params = param;
                pendingEvents.add(pendingEvent);
            }
            return;
        } else if (!pendingEvents.isEmpty()) {
            ArrayList<PendingEvent> old = new ArrayList<>(pendingEvents);
            pendingEvents.clear();
            for (PendingEvent pendingEvent : old) {
                logToAdapters(pendingEvent.name, pendingEvent.params);
            }
        }
        logToAdapters(eventID, param);
    }

    public static void event(String eventID) {
        event(eventID, (Map<String, String>) null);
    }

    public static void event(String eventID, String k, String v) {
        Map<String, String> map = null;
        // A map is built only when both key and value are non-null; otherwise the event is sent
        // without parameters.
        if (k != null && v != null) {
            map = new HashMap<>();
            map.put(k, v);
        }
        event(eventID, map);
    }

    public static void event(String eventID, Map<String, String> param) {
        // When test_name is set and eventID is listed in test_event, a copy named eventID_testName
        // is sent first with the same params. For test "b", "open" sends "open_b" and then "open".
        String testName = ESConfig.getTestName();// 收集实验分组事件
        if (!TextUtils.isEmpty(testName)) {
            List<String> testEvents = ESConfig.getList("test_event");
            if (testEvents.contains(eventID)) {
                event(eventID + "_" + testName, param);
            }
        }
        dispatchEvent(eventID, param);
    }

    public static void reportError(String exception) {
        if (ESUtils.isDebug()) {
            ESUtils.debugAssert(exception);
        } else {
            for (EventAdapter adapter : adapters) {
                adapter.reportError(exception);
            }
        }
    }

    public static void reportError(Throwable error) {
        if (ESUtils.isDebug()) {
            ESUtils.debugAssert("" + error);
        } else {
            for (EventAdapter adapter : adapters) {
                adapter.reportError(error);
            }
        }
    }
}
