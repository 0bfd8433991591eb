/*
 * Starts a payment through a Weixin or Alipay SocialPayObject picked by type.
 */
package com.obvito.lib.opensocial;

import com.obvito.lib.activity.ESActivity;
import com.obvito.lib.opensocial.alipay.AliPayObject;
import com.obvito.lib.opensocial.weixin.WeixinPayObject;

import org.json.JSONObject;

public class ESSocialPay extends ESSocialAction {
    public enum SocialPayType {
        Weixin,
        Alipay
    }

    public ESSocialPay(ESActivity activity, SocialPayType type) {
        super(activity);
        if (type == SocialPayType.Weixin) {
            socialObject = new WeixinPayObject(activity);
        } else if (type == SocialPayType.Alipay) {
            socialObject = new AliPayObject(activity);
        }
    }

    protected SocialPayObject getPayObject() {
        return (SocialPayObject) socialObject;
    }

    public boolean isAppInstalled() {
        return getPayObject().isAppInstalled();
    }

    /**
     * 发起支付
     * @param url 获取订单信息的url
     * @param param 获取订单信息的参数
     */
    public void pay(String url, JSONObject param) {
        // SocialPayObject.pay handles the order request, the progress dialog and result reporting;
        // results arrive through the listener set with setResponseListener.
        getPayObject().pay(url, param);
    }
}
