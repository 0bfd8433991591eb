// Stand-in for the Leto mini-game SDK (not served): there are no games and no recently played ones.
package com.ledong.lib.leto;

import android.content.Context;

public class Leto {
    private static final Leto INSTANCE = new Leto();

    /** Nothing to set up: the stand-in has no game runtime. */
    public static void init(Context context) {
    }

    public static Leto getInstance() {
        return INSTANCE;
    }

    /** No game runtime here, so there is no game to open (and no recent game offers one). */
    public void jumpMiniGameWithAppId(Context context, String appId) {
    }
}
