// Stand-in for the Umeng/Agoo vendor push channel (not served): registration does nothing and no token is ever reported.
package org.android.agoo.xiaomi;

import android.content.Context;

public class MiPushRegistar {
    public static void register(Context context, String appId, String appKey) {
    }
}
