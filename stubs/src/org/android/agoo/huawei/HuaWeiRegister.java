// Stand-in for the Umeng/Agoo vendor push channel (not served): registration does nothing and no token is ever reported.
package org.android.agoo.huawei;

import android.app.Application;

public class HuaWeiRegister {
    public static void register(Application application) {
    }
}
