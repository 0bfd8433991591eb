/*
 * Holds the process-wide Weixin and QQ SDK handles, which a static initializer creates when the
 * class is first used, with app IDs read from ESConfig under opensocial/appKey/<platform>/app_id.
 */
package com.obvito.lib.opensocial;

import android.os.Build;

import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.app.ESConfig;
import com.obvito.lib.opensocial.qq.QQAccountObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.Tencent;

public class ESOpenSocialMgr {
    static {
        initWeixin();
        initQQ();
    }

    /**
     * These fields have no initializer, so the values the static block above assigns survive;
     * adding = null here would reset them after that block runs.
     */
    private static IWXAPI weixinApi;
    private static Tencent tencentApi;

    public static String getQQAppID() {
        return ESConfig.getString("opensocial", "appKey", "qq", "app_id");
    }

    public static Tencent getTencentApi() {
        return tencentApi;
    }

    public static IWXAPI getWeixinApi() {
        return weixinApi;
    }

    public static String getWeixinAppID() {
        return ESConfig.getString("opensocial", "appKey", "weixin", "app_id");
    }

    public static void initQQ() {
        // On Android 7.0 and later, QQ is given the packageName.fileprovider authority, the same
        // one SocialShareObject uses for content URIs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            tencentApi = Tencent.createInstance(getQQAppID(), ESApplicationHelper.getContext(), ESApplicationHelper.getContext().getPackageName() + ".fileprovider");
        } else {
            tencentApi = Tencent.createInstance(getQQAppID(), ESApplicationHelper.getContext());
        }
        // Called only after tencentApi has been assigned.
        QQAccountObject.initOpenidAndToken();
    }

    public static void initWeixin() {
        String appID = getWeixinAppID();
        weixinApi = WXAPIFactory.createWXAPI(ESApplicationHelper.getContext(), appID);
        weixinApi.registerApp(appID);
    }
}
