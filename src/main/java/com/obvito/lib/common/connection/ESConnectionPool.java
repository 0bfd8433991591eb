package com.obvito.lib.common.connection;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs added connections, at most maxRunning at a time; the rest wait in the order they were
 * added. A connection leaves the pool when it finishes, fails or is destroyed (ESConnection calls
 * removeConnection). A connection equal (isEqualToConnection) to one already running shares that
 * one's request instead of starting its own.
 */
public class ESConnectionPool {
    private final int maxRunning;
    private final List<ESConnection> running = new ArrayList<>();
    private final List<ESConnection> waiting = new ArrayList<>();

    public ESConnectionPool(int maxRunning) {
        this.maxRunning = Math.max(1, maxRunning);
    }

    public synchronized void addConnection(ESConnection connection) {
        if (connection == null || running.contains(connection) || waiting.contains(connection)) {
            return;
        }
        ESConnection.ConnectionStatus status = connection.getConnectionStatus();
        if (status != ESConnection.ConnectionStatus.Init && status != ESConnection.ConnectionStatus.Running) {
            // Already ended: nothing left to run.
            return;
        }
        connection.connectionPool = this;
        for (ESConnection conn : running) {
            if (conn.connection != null && conn.getConnectionStatus() == ESConnection.ConnectionStatus.Running
                    && conn.isEqualToConnection(connection)) {
                running.add(connection);
                connection.attachRequest(conn.connection);
                return;
            }
        }
        waiting.add(connection);
        startWaiting();
    }

    public synchronized void removeConnection(ESConnection connection) {
        boolean removed = running.remove(connection) | waiting.remove(connection);
        if (removed) {
            if (connection.connectionPool == this) {
                connection.connectionPool = null;
            }
            startWaiting();
        }
    }

    /**
     * Destroys and removes every connection whose tag equals tag.
     */
    public synchronized void removeConnections(String tag) {
        for (ESConnection conn : getConnections()) {
            if (TextUtils.equals(conn.getConnectionTag(), tag)) {
                removeConnection(conn);
                conn.destroy();
            }
        }
    }

    public synchronized boolean containsConnection(String tag) {
        for (ESConnection conn : getConnections()) {
            if (TextUtils.equals(conn.getConnectionTag(), tag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Destroys every connection, running or waiting, and empties the pool.
     */
    public synchronized void cleanPool() {
        List<ESConnection> all = getConnections();
        running.clear();
        waiting.clear();
        for (ESConnection conn : all) {
            conn.connectionPool = null;
            conn.destroy();
        }
    }

    private List<ESConnection> getConnections() {
        List<ESConnection> all = new ArrayList<>(running);
        all.addAll(waiting);
        return all;
    }

    private void startWaiting() {
        while (running.size() < maxRunning && !waiting.isEmpty()) {
            ESConnection conn = waiting.remove(0);
            running.add(conn);
            // start() may fail at once and remove the connection again through removeConnection.
            conn.start();
        }
    }
}
