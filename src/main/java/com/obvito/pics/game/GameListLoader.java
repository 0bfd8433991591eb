package com.obvito.pics.game;

import com.obvito.lib.common.connection.ESConnection;
import com.obvito.lib.common.connection.ESJsonConnection;
import com.obvito.lib.common.connection.ESServerConnection;

import com.google.gson.Gson;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.pic.sync.ServerRequest;

/**
 * Loads the game-centre list from the server (POST DEF/v1/game/list, data = {items:[...]}) and
 * keeps the last good list for the process. preload starts the request early so the list is ready
 * when the frame asks for it.
 */
public class GameListLoader {
    public interface Listener {
        /**
         * games is null when the request failed.
         */
        void onGameListLoaded(List<GameItem> games);
    }

    public static class GameItem {
        public long id;
        public String name;
        public String icon;
        public String publicity;
    }

    private static class GameList {
        public final List<GameItem> items = new ArrayList<>();
    }

    private static List<GameItem> games;
    private static ESConnection connection;
    private static final List<Listener> listeners = new ArrayList<>();

    public static void preload() {
        load(null);
    }

    /**
     * Answers at once from the loaded list; otherwise joins (or starts) the running request.
     */
    public static void load(Listener listener) {
        if (games != null) {
            if (listener != null) {
                listener.onGameListLoaded(games);
            }
            return;
        }
        if (listener != null) {
            listeners.add(listener);
        }
        if (connection != null) {
            return;
        }
        JSONObject params = ServerRequest.createParams();
        connection = new ESServerConnection(ServerRequest.defaultServerApi() + "/v1/game/list", ESConnection.HttpMethod.POST, params, new ESJsonConnection.JsonConnectionListener() {
            @Override
            public void onConnectionFailed(int code, boolean needCheckNetwork, Exception error) {
                connection = null;
                notifyListeners(null);
            }

            @Override
            public void onConnectionSuccess(JSONObject json) {
                connection = null;
                List<GameItem> result = null;
                try {
                    GameList list = new Gson().fromJson(json.toString(), GameList.class);
                    if (list != null) {
                        result = list.items;
                    }
                } catch (Exception e) {
                }
                games = result;
                notifyListeners(result);
            }
        });
        connection.start();
    }

    public static void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private static void notifyListeners(List<GameItem> result) {
        List<Listener> pending = new ArrayList<>(listeners);
        listeners.clear();
        for (Listener listener : pending) {
            listener.onGameListLoaded(result);
        }
    }
}
