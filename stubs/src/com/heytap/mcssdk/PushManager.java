// Stand-in for the OPPO/HeyTap push SDK (not served): push is reported as not supported.
package com.heytap.mcssdk;

import android.content.Context;

import com.heytap.mcssdk.callback.PushCallback;

public class PushManager {
    private static final PushManager INSTANCE = new PushManager();

    public static boolean isSupportPush(Context context) {
        return false;
    }

    public static PushManager getInstance() {
        return INSTANCE;
    }

    /** No HeyTap push service here: the registration fails with a non-zero code and no id. */
    public void register(Context context, String appKey, String appSecret, PushCallback callback) {
        if (callback != null) {
            callback.onRegister(-1, null);
        }
    }
}
