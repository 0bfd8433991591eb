/*
 * Downloads several URLs in parallel as one job, each through its own ESFileConnection created
 * without a listener. start gives each connection a listener that removes that connection from the
 * shared list when it finishes. The caller's success fires once, with a null body, when the list
 * becomes empty. The first failure destroys the others and is reported at once. With an empty url
 * array, no callback is ever made.
 */
package com.obvito.lib.common.connection;

import java.util.ArrayList;
import java.util.List;

/**
 * 可同时下载多文件的下载器，只要失败其中之一即当作下载失败
 */
public class ESFilesConnection {

    private final List<ESFileConnection> connections = new ArrayList<>();

    public ESFilesConnection(String[] urls) {
        for (String url : urls) {
            ESFileConnection connection = new ESFileConnection(url, null);
            connections.add(connection);
        }
    }

    public void destroy() {
        for (ESFileConnection connection : connections) {
            connection.destroy();
        }
        connections.clear();
    }

    public void start(final ESConnection.ConnectionListener connectionListener) {
        for (final ESFileConnection connection : connections) {
            connection.setConnectionListener(new ESConnection.ConnectionListener() {
                @Override
                public void onConnectionFailed(int statusCode, boolean needCheckNetwork, Exception ex) {
                    // The failed connection is removed first, so destroy() tears down only the
                    // ones still running and then clears the list.
                    connections.remove(connection);
                    destroy();
                    if (null != connectionListener) {
                        connectionListener.onConnectionFailed(statusCode, needCheckNetwork, ex);
                    }
                }

                @Override
                public void onConnectionSuccess(byte[] bodyData) {
                    connections.remove(connection);
                    if (connections.isEmpty() && null != connectionListener) {
                        connectionListener.onConnectionSuccess(null);
                    }
                }
            });
            connection.start();
        }
    }
}
