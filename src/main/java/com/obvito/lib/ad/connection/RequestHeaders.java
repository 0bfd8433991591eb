/*
 * Collects request headers by name for HttpTask, which sends each name's value list. putHeader
 * keeps one value per name, replacing any earlier value, and skips empty names, null values and
 * Content-Length.
 */
package com.obvito.lib.ad.connection;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * http头记录
 */
final class RequestHeaders {
    private HashMap<String, ArrayList<String>> headers;

    RequestHeaders() {
        headers = new HashMap<String, ArrayList<String>>(0);
    }

    /**
     * Returns the live map, which HttpTask iterates directly.
     */
    HashMap<String, ArrayList<String>> getHeaders() {
        return headers;
    }

    void putHeader(String key, String value) {
        if (TextUtils.isEmpty(key) || value == null)
            return;
        // Content-Length, in any letter case, is dropped because execute sets the length itself
        // through fixed-length streaming.
        if (key.equalsIgnoreCase("Content-Length"))
            return;
        ArrayList<String> valueList = new ArrayList<String>(1);
        valueList.add(value);
        headers.put(key, valueList);
    }

    void putHeaders(Map<String, String> h) {
        if (h == null)
            return;
        for (Map.Entry<String, String> entry : h.entrySet()) {
            this.putHeader(entry.getKey(), entry.getValue());
        }
    }
}
