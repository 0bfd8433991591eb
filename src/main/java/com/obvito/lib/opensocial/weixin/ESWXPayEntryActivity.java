package com.obvito.lib.opensocial.weixin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.opensocial.ESOpenSocialMgr;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

/**
 * Receives WeChat's answer to a pay request and posts it to WeixinPayObject, then closes. The
 * app's &lt;package&gt;.wxapi.WXPayEntryActivity extends this class.
 */
public class ESWXPayEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (!ESOpenSocialMgr.getWeixinApi().handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        ESApplicationHelper.defaultNotificationCenter.notifyOnMainThread(
                "NotificationWeixinPayResponse.ESWXPayEntryActivity.weixin.opensocial.lib.obvito.com", resp);
        finish();
    }
}
