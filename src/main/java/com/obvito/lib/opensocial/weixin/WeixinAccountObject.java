/*
 * Handles WeChat login for one account object. The constructor subscribes to a notification whose
 * name ends with this instance's random transaction id. login() sends a SendAuth request that
 * carries the same id and a random state. The response comes back through the notification center.
 * The observer maps its error code to notifyFail, notifyCancel or notifySuccess, and on success it
 * stores the auth code that getAuthInfo later returns. Logout does nothing, and user info is
 * always an empty object.
 */
package com.obvito.lib.opensocial.weixin;

import com.obvito.lib.activity.ESActivity;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.opensocial.ESOpenSocialMgr;
import com.obvito.lib.opensocial.R;
import com.obvito.lib.opensocial.SocialAccountObject;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class WeixinAccountObject extends SocialAccountObject {

    /**
     * Random per instance and sent as req.state with every login request from this object.
     */
    private final String state = UUID.randomUUID().toString();
    /**
     * Used both as the suffix of the observed notification name and as req.transaction, which ties
     * this observer's subscription to the requests this instance sends.
     */
    private final String transactionId = UUID.randomUUID().toString();
    /**
     * Stays null until an ERR_OK response arrives, and is replaced by each later successful
     * response.
     */
    private String authCode;

    public WeixinAccountObject(ESActivity activity) {
        super(activity);

        ESApplicationHelper.defaultNotificationCenter.addObserver(
                this,
                "NotificationWeixinResponse.ESWXEntryActivity.weixin.opensocial.lib.obvito.com" + transactionId,
                new Observer() {
                    @Override
                    public void update(Observable observable, Object data) {
                        // The cast assumes that anything posted under this name is a
                        // SendAuth.Resp; any other type throws ClassCastException here.
                        SendAuth.Resp resp = (SendAuth.Resp) data;
                        ESEventAnalyses.event("OpenLogin", "wxlogin", "resp-code" + resp.errCode);
                        switch (resp.errCode) {
                            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                                notifyFail("AuthorityDeny");
                                break;
                            case BaseResp.ErrCode.ERR_USER_CANCEL:
                                notifyCancel();
                                break;
                            case BaseResp.ErrCode.ERR_OK:
                                // The code is stored before notifySuccess, so listeners that call
                                // getAuthInfo from the success callback already see it.
                                authCode = resp.code;
                                notifySuccess();
                                break;
                            default:
                                notifyFail(resp.errCode + " " + resp.errStr);
                                break;
                        }
                    }
                }
        );
    }

    @Override
    public void login() {

        IWXAPI api = ESOpenSocialMgr.getWeixinApi();
        // If WeChat is missing, no request is sent and failure is reported at once with an error
        // key in place of a response.
        if(api.isWXAppInstalled()) {
            ESEventAnalyses.event("OpenLogin", "wxlogin", "request");
            final SendAuth.Req req = new SendAuth.Req();
            req.scope = "snsapi_userinfo";
            req.transaction = transactionId;
            req.state = state;
            api.sendReq(req);
        } else {
            ESEventAnalyses.event("OpenLogin", "wxlogin", "app-not-install");
            notifyFail("com.obvito.lib.opensocial.ERROR_APP_NOT_INSTALLED");
        }
    }

    @Override
    public void logout() {

    }

    @Override
    public String getSocialAppName() {
        return activity.getString(R.string.opensocial_app_weixin);
    }

    @Override
    public JSONObject getUserInfo() {
        return new JSONObject();
    }

    @Override
    public JSONObject getAuthInfo() {
        JSONObject info = new JSONObject();
        try {
            // Before a successful login authCode is null, and put with a null value removes the
            // key, so the result is then an empty object.
            info.put("code", authCode);
        } catch (JSONException ignored) {
        }
        return info;
    }

}
