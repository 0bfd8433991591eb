// Stand-in for the Leto mini-game SDK (not served): there are no games and no recently played ones.
package com.leto.game.base.util;

import android.content.Context;

import com.leto.game.base.bean.GameModel;

import java.util.ArrayList;
import java.util.List;

public class GameUtil {
    public static List<GameModel> getRecentApps(Context context) {
        return new ArrayList<>();
    }
}
