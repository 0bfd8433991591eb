/*
 * Contract shared by JSON connections: start, destroy, raw response body, timeout and headers.
 */
package com.obvito.lib.common.connection;

import java.util.Map;

public interface IJsonConnection {
    void start();

    void destroy();

    byte[] getResponseBody();

    void setConnectionTimeout(int connectionTimeout);

    void setHeaders(Map<String, String> headers);
}
