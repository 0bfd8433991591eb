// Stand-in for the Umeng/Agoo vendor push channel (not served): registration does nothing and no token is ever reported.
package org.android.agoo.mezu;

import android.content.Context;

public class MeizuRegister {
    public static void register(Context context, String appId, String appKey) {
    }
}
