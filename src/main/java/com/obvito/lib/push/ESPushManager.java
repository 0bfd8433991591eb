/*
 * Process-wide singleton that starts push registration and keeps the latest push tokens. init
 * registers the Umeng agent with a token callback and message handlers. It then asks the Huawei,
 * Vivo, Oppo, Xiaomi and Meizu channels to register, using credentials read from manifest
 * meta-data. Tokens arrive later from those callbacks and receivers through setThirdpartyToken or
 * setManufacturerToken. Each setter replaces one slot and notifies the single change listener.
 */
package com.obvito.lib.push;

import android.app.Application;
import android.app.Notification;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obvito.lib.push.pushtoken.OppoRegisterProxy;
import com.obvito.lib.push.pushtoken.VivoRegisterProxy;
import com.umeng.message.IUmengRegisterCallback;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;
import com.umeng.message.UmengMessageHandler;
import com.umeng.message.UmengNotificationClickHandler;
import com.umeng.message.entity.UMessage;

import org.android.agoo.huawei.HuaWeiRegister;
import org.android.agoo.mezu.MeizuRegister;
import org.android.agoo.xiaomi.MiPushRegistar;

public class ESPushManager {

    /**
     * Null until init runs; it is public, so other code can reach the agent afterwards.
     */
    public PushAgent mPushAgent;
    /**
     * Only one listener is kept, and setting another replaces it. Tokens stored before any
     * listener is set are not replayed; they can only be read through the getters.
     */
    private DeviceTokenChangeListener deviceTokenChangeListener;
    /**
     * 第三方 push service 获取 token 之后的回调
     */
    private IUmengRegisterCallback umengRegisterCallback = new IUmengRegisterCallback() {

        @Override
        public void onSuccess(String deviceToken) {
            //注册成功会返回deviceToken deviceToken是推送消息的唯一标志
            setThirdpartyToken(new DeviceToken(TokenType.UMENG, deviceToken));
        }

        @Override
        public void onFailure(String s, String s1) {
        }
    };
    /**
     * 消息处理类
     */
    private UmengMessageHandler umengMessageHandler = new UmengMessageHandler() {
        @Override
        public void dealWithCustomMessage(final Context context, final UMessage msg) {
            // Posting to the main looper means the message is recorded as clicked through UTrack
            // on the main thread, whatever thread delivered it.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    UTrack.getInstance(context.getApplicationContext()).trackMsgClick(msg);
                }
            });
        }

        @Override
        public Notification getNotification(Context context, UMessage msg) {
            return super.getNotification(context, msg);
        }
    };

    /**
     * 消息点击的处理类
     */
    private UmengNotificationClickHandler umengNotificationClickHandler = new UmengNotificationClickHandler() {
        @Override
        public void dealWithCustomAction(Context context, UMessage msg) {
        }
    };
    /**
     * Both slots start as placeholder tokens with a null type and an empty string, so the getters
     * return a non-null token before any registration result arrives.
     */
    private DeviceToken manufacturerToken = new DeviceToken();
    private DeviceToken thirdpartyToken = new DeviceToken();

    private ESPushManager() {
    }

    public static ESPushManager getInstance() {
        return ESPushManager.InstanceHolder.INSTANCE;
    }

    public DeviceToken getManufacturerToken() {
        return manufacturerToken;
    }

    public DeviceToken getThirdpartyToken() {
        return thirdpartyToken;
    }

    public void init(Context context) {
        this.init(context, "com.obvito.lib.push.umengpush");
    }

    public void setDeviceTokenChangeListener(DeviceTokenChangeListener deviceTokenChangeListener) {
        this.deviceTokenChangeListener = deviceTokenChangeListener;
    }


    /**
     * 设置厂商推送的 token
     *
     * @param deviceToken
     */
    public void setManufacturerToken(DeviceToken deviceToken) {

        // The new token replaces the old one rather than merging with it, so whichever
        // manufacturer channel reports last wins this slot; for example, an OPPO token set after a
        // XIAOMI one overwrites it.
        manufacturerToken = deviceToken;

        if (null != deviceTokenChangeListener) {
            deviceTokenChangeListener.onChanged(deviceToken);
        }
    }

    /**
     * 设置第三方推送的 token
     *
     * @param deviceToken
     */
    public void setThirdpartyToken(DeviceToken deviceToken) {

        thirdpartyToken = deviceToken;

        if (null != deviceTokenChangeListener) {
            deviceTokenChangeListener.onChanged(deviceToken);
        }
    }


    /**
     * 使用本方法初始化推送
     *
     * @param context
     * @param resourcePackageName
     */
    public void init(Context context, String resourcePackageName) {
        // The register callback stores the Umeng device token in the third-party slot when it
        // arrives.
        mPushAgent = PushAgent.getInstance(context);
        mPushAgent.setResourcePackageName(resourcePackageName);
        //注册推送服务
        mPushAgent.register(umengRegisterCallback);

        mPushAgent.setMessageHandler(umengMessageHandler);
        mPushAgent.setNotificationClickHandler(umengNotificationClickHandler);
        // 注册华为推送服务
        HuaWeiRegister.register((Application) context.getApplicationContext());

        VivoRegisterProxy.register(context);

        // Each manufacturer call takes its own app id and key pair from manifest meta-data. A
        // missing key reaches the SDK as an empty string or "0", as worked out in
        // PushConfigHelper.getMetaData.
        OppoRegisterProxy.register(context, PushConfigHelper.getOppoAppKey(context), PushConfigHelper.getOppoAppSecret(context));

        MiPushRegistar.register(context, PushConfigHelper.getXiaoMiID(context), PushConfigHelper.getXiaoMiKey(context));

        MeizuRegister.register(context, PushConfigHelper.getMeizuAppID(context), PushConfigHelper.getMeizuAppKey(context));
    }

    /**
     * Token 类型
     */
    public enum TokenType {
        UMENG, HUAWEI, MEIZU, VIVO, OPPO, XIAOMI
    }

    /**
     * Token 变化通知接口
     */
    public interface DeviceTokenChangeListener {
        void onChanged(DeviceToken deviceToken);
    }

    /**
     * Plain mutable holder that pairs a channel type with its token string; its fields are public
     * and not validated.
     */
    public static class DeviceToken {
        public TokenType tokenType;
        public String deviceToken = "";

        public DeviceToken() {
        }

        public DeviceToken(TokenType tokenType, String deviceToken) {
            this.tokenType = tokenType;
            this.deviceToken = deviceToken;
        }
    }

    /**
     * Holder idiom: INSTANCE is created when getInstance first touches this class, and JVM class
     * initialization makes that creation thread-safe.
     */
    private static class InstanceHolder {
        final static private ESPushManager INSTANCE = new ESPushManager();
    }
}
