/*
 * Offers a login interface over a per-platform SocialAccountObject picked by type; each public
 * method casts socialObject and delegates to it.
 */
package com.obvito.lib.opensocial;

import com.obvito.lib.activity.ESActivity;
import com.obvito.lib.opensocial.qq.QQAccountObject;
import com.obvito.lib.opensocial.weixin.WeixinAccountObject;

import org.json.JSONObject;

public class ESSocialAccount extends ESSocialAction {
    public enum SocialAccountType {
        Weixin,
        QQ,
        Weibo,
    }

    public ESSocialAccount(ESActivity activity, SocialAccountType type) {
        super(activity);
        if (type == SocialAccountType.QQ) {
            socialObject = new QQAccountObject(activity);
        } else if (type == SocialAccountType.Weixin) {
            socialObject = new WeixinAccountObject(activity);
        }
    }

    /**
     * The cast holds because this constructor stores only account objects in socialObject.
     */
    protected SocialAccountObject getAccountObject() {
        return (SocialAccountObject) socialObject;
    }

    public JSONObject getAuthInfo() {
        return getAccountObject().getAuthInfo();
    }

    public JSONObject getUserInfo() {
        return getAccountObject().getUserInfo();
    }

    public void login() {
        getAccountObject().login();
    }

    public void logout() {
        getAccountObject().logout();
    }
}
