/*
 * Registers the device with OPPO push and reports the resulting id. register stores the
 * application context in a static field, checks for the main process and device support, and then
 * hands the static callback to the OPPO PushManager. When onRegister reports code 0, the id goes
 * to reportToken. reportToken forwards it to the agoo NotifManager and stores it as the OPPO
 * manufacturer token.
 */
package com.obvito.lib.push.pushtoken;

import android.content.Context;
import android.text.TextUtils;

import com.obvito.lib.push.ESPushManager;
import com.heytap.mcssdk.PushManager;
import com.heytap.mcssdk.callback.PushAdapter;
import com.heytap.mcssdk.callback.PushCallback;
import com.heytap.mcssdk.mode.SubscribeResult;
import com.taobao.accs.utl.ALog;
import com.taobao.accs.utl.UtilityImpl;
import com.taobao.agoo.BaseNotifyClickActivity;

import java.util.List;

import org.android.agoo.control.NotifManager;
import org.android.agoo.oppo.OppoMsgParseImpl;
import org.android.agoo.oppo.OppoRegister;

public class OppoRegisterProxy extends OppoRegister {
    /**
     * Shared with the static callback, which has no other way to reach a context. It stays null
     * until register runs, and until then reportToken ignores any id.
     */
    private static Context context;
    private static PushCallback pushCallback = new PushAdapter() {
        @Override
        public void onRegister(int code, String regid) {
            // Only code 0 reports the id; other codes are logged, and no token is stored.
            if (code == 0) {
                ALog.i("OppoPush", "onRegister regid=" + regid);
                OppoRegisterProxy.reportToken(context, regid);
            } else {
                ALog.e("OppoPush", "onRegister code=" + code + ",regid=" + regid);
            }
        }

        /**
         * unRegister通道结果
         *
         * @param i
         */
        @Override
        public void onUnRegister(int i) {
        }

        @Override
        public void onGetPushStatus(final int code, int status) {

        }

        @Override
        public void onSetPushTime(int code, String s) {

        }

        @Override
        public void onGetNotificationStatus(int code, int status) {

        }

        @Override
        public void onSetAliases(int code, List<SubscribeResult> subscribeResults) {

        }

        @Override
        public void onUnsetAliases(int code, List<SubscribeResult> subscribeResults) {

        }

        @Override
        public void onSetUserAccounts(int code, List<SubscribeResult> subscribeResults) {

        }

        @Override
        public void onUnsetUserAccounts(int code, List<SubscribeResult> subscribeResults) {

        }

        @Override
        public void onGetUserAccounts(int code, List<SubscribeResult> subscribeResults) {

        }

        @Override
        public void onSetTags(int code, List<SubscribeResult> subscribeResults) {

        }

        @Override
        public void onUnsetTags(int code, List<SubscribeResult> subscribeResults) {

        }

        @Override
        public void onGetTags(int code, List<SubscribeResult> subscribeResults) {

        }
    };

    public static void register(Context context, String appKey, String appSecret) {
        try {
            // The application context is stored instead of the caller's, so the static field does
            // not pin a shorter-lived context.
            OppoRegisterProxy.context = context.getApplicationContext();
            // Registration runs only in the main process; other processes log and return without
            // registering.
            if (UtilityImpl.isMainProcess(OppoRegisterProxy.context)) {
                boolean support = PushManager.isSupportPush(OppoRegisterProxy.context);
                // On unsupported devices the call only logs; no notify listener or callback is
                // installed.
                if (support) {
                    BaseNotifyClickActivity.addNotifyListener(new OppoMsgParseImpl());
                    PushCallback callback = OppoRegisterProxy.pushCallback;
                    ALog.i("OppoPush", "register oppo begin ");
                    PushManager.getInstance().register(OppoRegisterProxy.context, appKey, appSecret, callback);
                } else {
                    ALog.i("OppoPush", "not support oppo push");
                }
            } else {
                ALog.i("OppoPush", "not in main process, return");
                return;
            }
        } catch (Throwable e) {
            // Any Throwable is logged and swallowed, so ESPushManager.init still goes on to the
            // Xiaomi and Meizu registrations.
            ALog.e("OppoPush", "register error", e);
        }

    }

    private static void reportToken(Context context, String token) {
        // Empty ids and a null context are dropped. Otherwise the id is reported to agoo under the
        // "OPPO_TOKEN" type and then stored locally.
        if (!TextUtils.isEmpty(token) && null != context) {
            NotifManager manager = new NotifManager();
            manager.init(context.getApplicationContext());
            manager.reportThirdPushToken(token, "OPPO_TOKEN", false);
            ESPushManager.getInstance().setManufacturerToken(new ESPushManager.DeviceToken(ESPushManager.TokenType.OPPO, token));
        }
    }
}
