package com.obvito.lib.opensocial.weixin;

import com.obvito.lib.app.ESApplicationHelper;
import com.tencent.mm.opensdk.modelbase.BaseResp;

/**
 * Receives WeChat's answer to a pay request and posts it to WeixinPayObject, then closes. The
 * intent handling is ESWXEntryActivity's; only the notification differs. The app's
 * &lt;package&gt;.wxapi.WXPayEntryActivity extends this class.
 */
public class ESWXPayEntryActivity extends ESWXEntryActivity {

    @Override
    public void onResp(BaseResp resp) {
        ESApplicationHelper.defaultNotificationCenter.notifyOnMainThread(
                "NotificationWeixinPayResponse.ESWXPayEntryActivity.weixin.opensocial.lib.obvito.com", resp);
        finish();
    }
}
