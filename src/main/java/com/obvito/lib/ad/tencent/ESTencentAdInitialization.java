/*
 * Initializes the vendor ad SDK with the app id configured under the vendor key "tencent", then
 * reports the app's distribution channel to the SDK.
 */
package com.obvito.lib.ad.tencent;

import android.content.Context;
import android.text.TextUtils;

import com.obvito.lib.ad.ESAdInitialization;
import com.obvito.lib.ad.ESAdManager;
import com.qq.e.comm.managers.GDTADManager;
import com.qq.e.comm.managers.setting.GlobalSetting;

public class ESTencentAdInitialization extends ESAdInitialization
{
    public ESTencentAdInitialization(Context context)
    {
        super(context, "tencent");
    }

    @Override
    public void init()
    {
        // SDK setup runs first; the channel is set afterward, and only when ESAdManager reports a
        // non-empty channel.
        GDTADManager.getInstance().initWith(context, getVendorAppId());
        String channel = ESAdManager.getInstance().getChannel();
        if (!TextUtils.isEmpty(channel))
        {
            // Each of the five known channel strings maps to its own numeric SDK channel code. Any
            // other string leaves the SDK channel setting unchanged.
            switch (channel)
            {
                case "yingyongbao":
                    GlobalSetting.setChannel(9);
                    break;
                case "vivo":
                    GlobalSetting.setChannel(7);
                    break;
                case "oppo":
                    GlobalSetting.setChannel(6);
                    break;
                case "xiaomi":
                    GlobalSetting.setChannel(10);
                    break;
                case "huawei":
                    GlobalSetting.setChannel(8);
                    break;
            }
        }
    }
}
