/*
 * Declares the operations that every social login object supplies and that ESSocialAccount calls:
 * start and end a login, and read back auth and user info as JSONObjects.
 */
package com.obvito.lib.opensocial;

import com.obvito.lib.activity.ESActivity;

import org.json.JSONObject;

/**
 * 第三方用户接口
 */
public abstract class SocialAccountObject extends SocialObject {
    protected SocialAccountObject(ESActivity activity) {
        super(activity);
    }
    /**
     * 获取登录信息
     */
    public abstract JSONObject getAuthInfo();

    /**
     * 获取第三方用户基本信息
     */
    public abstract JSONObject getUserInfo();

    /**
     * 发起登录
     */
    public abstract void login();

    /**
     * 注销，退出
     */
    public abstract void logout();
}
