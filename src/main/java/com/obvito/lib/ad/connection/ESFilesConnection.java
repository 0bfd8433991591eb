/*
 * Downloads several URLs in parallel, using ESFileConnection objects created without listeners.
 * start attaches a listener to each one that removes the connection from the list when it
 * finishes.
 */
package com.obvito.lib.ad.connection;

import java.util.ArrayList;
import java.util.List;

/**
 * 使用ESConnection批量下载
 *
 */
public class ESFilesConnection {
	public ESFilesConnection(String[] urls) {
		for (String url : urls) {
			connections.add(new ESFileConnection(url, null));
		}
	}

	public void destroy() {
		for (ESFileConnection conn : connections) {
			conn.destroy();
		}
		connections.clear();
	}

	public void start(final ESConnection.ConnectionListener listener) {
		for (final ESFileConnection conn : connections) {
			conn.setConnectionListener(new ESConnection.ConnectionListener() {
				@Override
				public void onConnectionFailed(int statusCode, boolean shouldRetry, Exception exception) {
					connections.remove(conn);
					// The first failure destroys the remaining connections and clears their
					// listeners, so the caller sees only that one failure event.
					destroy();
					if (listener != null) {
						listener.onConnectionFailed(statusCode, shouldRetry, exception);
					}
				}

				@Override
				public void onConnectionSuccess(byte[] data) {
					connections.remove(conn);
					// Success is reported once, with null data, when the last connection finishes.
					// An empty URL array never reports anything.
					if (connections.isEmpty() && listener != null) {
						listener.onConnectionSuccess(null);
					}
				}
			});
			conn.start();
		}
	}

	private final List<ESFileConnection> connections = new ArrayList<>();
}
