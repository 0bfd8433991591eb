/*
 * Collects custom request headers as name-to-list entries that HttpTask copies onto the
 * connection; empty names, null values and Content-Length are dropped.
 */
package com.obvito.lib.common.connection;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * 自定义请求头
 */
final class RequestHeaders {
    private HashMap<String, ArrayList<String>> headers = new HashMap<>(0);

    HashMap<String, ArrayList<String>> getHeaders() {
        return headers;
    }

    void addHeader(String name, String value) {
        if (TextUtils.isEmpty(name) || value == null) {
            return;
        }
        if (name.equalsIgnoreCase("Content-Length")) {
            return;
        }

        // Each call stores a new one-element list, so adding a name again replaces its earlier
        // value. Keys are case-sensitive, so "Accept" and "accept" stay separate.
        ArrayList<String> values = new ArrayList<>(1);
        values.add(value);
        this.headers.put(name, values);
    }

    void addHeaders(Map<String, String> headers) {
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                addHeader(header.getKey(), header.getValue());
            }
        }
    }
}
