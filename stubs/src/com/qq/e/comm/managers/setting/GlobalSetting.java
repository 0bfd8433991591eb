// Stand-in for the Tencent GDT ad SDK (not served): loads nothing, reports no ad.
package com.qq.e.comm.managers.setting;

public class GlobalSetting {
    private static int channel;

    public static void setChannel(int value) {
        channel = value;
    }
}
