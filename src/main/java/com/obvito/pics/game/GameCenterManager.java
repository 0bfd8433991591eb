package com.obvito.pics.game;

import com.ledong.lib.leto.Leto;
import com.obvito.lib.app.ESApplicationHelper;

/**
 * Owns the mini-game SDK set-up. init may be called on every game-centre start; the SDK is set up
 * only once per process.
 */
public class GameCenterManager {
    public static final GameCenterManager instance = new GameCenterManager();

    private boolean initialized = false;

    private GameCenterManager() {
    }

    public void init() {
        if (initialized) {
            return;
        }
        Leto.init(ESApplicationHelper.getContext());
        initialized = true;
    }

    /**
     * Starts a game by its id; the SDK takes the id as a decimal string.
     */
    public void startGame(android.content.Context context, long gameId) {
        init();
        Leto.getInstance().jumpMiniGameWithAppId(context, String.valueOf(gameId));
    }
}
