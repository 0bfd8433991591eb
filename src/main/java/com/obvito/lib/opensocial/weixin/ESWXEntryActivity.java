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
 * Receives WeChat's answer to a login or share request. The response is posted under the
 * request's transaction id, which WeixinAccountObject and WeixinShareObject listen for, and the
 * screen closes. The app's &lt;package&gt;.wxapi.WXEntryActivity extends this class.
 */
public class ESWXEntryActivity extends Activity implements IWXAPIEventHandler {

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
        // An intent WeChat did not send is not handled; the screen closes either way.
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
                "NotificationWeixinResponse.ESWXEntryActivity.weixin.opensocial.lib.obvito.com" + resp.transaction, resp);
        finish();
    }
}
