/*
 * Handles WeChat Pay for a SocialPayObject of type Weixin. handleOrderInfo copies the server's
 * order fields into a PayReq and sends it through the shared WeChat API. The result comes back as
 * a notification that the constructor observes. That observer logs an analytics event and turns
 * the response's error code into notifySuccess, notifyCancel or notifyFail. It ignores responses
 * that are not pay commands.
 */
package com.obvito.lib.opensocial.weixin;

import com.obvito.lib.activity.ESActivity;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.opensocial.ESOpenSocialMgr;
import com.obvito.lib.opensocial.ESSocialPay;
import com.obvito.lib.opensocial.R;
import com.obvito.lib.opensocial.SocialPayObject;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class WeixinPayObject extends SocialPayObject {

    public WeixinPayObject(ESActivity activity) {
        super(activity, ESSocialPay.SocialPayType.Weixin);
        // The notification name has no per-instance suffix, so every live WeixinPayObject's
        // observer receives every pay response posted under it.
        ESApplicationHelper.defaultNotificationCenter.addObserver(
                this,
                "NotificationWeixinPayResponse.ESWXPayEntryActivity.weixin.opensocial.lib.obvito.com",
                new Observer() {
                    @Override
                    public void update(Observable observable, Object data) {
                        BaseResp resp = (BaseResp) data;
                        // Non-pay responses posted under this name are dropped silently, with no
                        // callback and no event.
                        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX) {
                            switch (resp.errCode) {
                                // 0 is the success code and -2 is user cancel. Every other code,
                                // for example -1, becomes a failure whose message is the code and
                                // errStr.
                                case 0:
                                    ESEventAnalyses.event("SocialPay", "Weixin", "Success");
                                    notifySuccess();
                                    break;
                                case -2:
                                    ESEventAnalyses.event("SocialPay", "Weixin", "Cancel");
                                    notifyCancel();
                                    break;
                                default:
                                    ESEventAnalyses.event("SocialPay", "Weixin", "Failed");
                                    // Two events are logged: a generic "Failed" and a second one
                                    // carrying the code and text for diagnosis.
                                    ESEventAnalyses.event("SocialPay", "WeixinFailed", resp.errCode + " " + resp.errStr);
                                    notifyFail(resp.errCode + " " + resp.errStr);
                                    break;
                            }
                        }
                    }
                }
        );
    }

    @Override
    public String getSocialAppName() {
        return activity.getString(R.string.opensocial_app_weixin);
    }

    @Override
    public boolean isAppInstalled() {
        return ESOpenSocialMgr.getWeixinApi().isWXAppInstalled();
    }

    @Override
    protected void handleOrderInfo(JSONObject orderInfo) {

        // optString returns "" for a missing key, so an incomplete orderInfo still produces a
        // request, with empty fields in place of an exception.
        PayReq request = new PayReq();
        request.appId = orderInfo.optString("appid");
        request.partnerId = orderInfo.optString("partnerid");
        request.prepayId = orderInfo.optString("prepayid");
        request.nonceStr = orderInfo.optString("noncestr");
        request.packageValue = orderInfo.optString("package");
        request.timeStamp = orderInfo.optString("timestamp");
        request.sign = orderInfo.optString("sign");
        ESOpenSocialMgr.getWeixinApi().sendReq(request);

        // The "Request" event is logged after sendReq, whatever sendReq returned.
        ESEventAnalyses.event("SocialPay", "Weixin", "Request");
    }

}
