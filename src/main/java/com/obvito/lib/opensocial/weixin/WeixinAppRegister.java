/*
 * Calls ESOpenSocialMgr.initWeixin every time a broadcast is delivered to it, whatever the
 * intent's action or extras.
 */
package com.obvito.lib.opensocial.weixin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obvito.lib.opensocial.ESOpenSocialMgr;

public class WeixinAppRegister extends BroadcastReceiver {

    @Override
    public void onReceive(Context pContext, Intent pIntent) {
        // 将该app注册到微信
        ESOpenSocialMgr.initWeixin();
    }
}
