/*
 * Turns on vivo push for the app. Once the SDK confirms, it reads the registration id, reports it
 * to the agoo NotifManager as "VIVO_TOKEN" and stores it as the VIVO manufacturer token. This
 * happens only in the main process on supported devices, and a null context returns at once.
 */
package com.obvito.lib.push.pushtoken;

import android.content.Context;
import android.text.TextUtils;

import com.obvito.lib.push.ESPushManager;
import com.taobao.accs.utl.ALog;
import com.taobao.accs.utl.UtilityImpl;
import com.vivo.push.IPushActionListener;
import com.vivo.push.PushClient;

import org.android.agoo.control.NotifManager;
import org.android.agoo.vivo.VivoRegister;

public class VivoRegisterProxy extends VivoRegister {

    public static void register(final Context context) {
        if (null == context) {
            return;
        }

        try {
            // In other processes nothing happens, and nothing is logged.
            if (UtilityImpl.isMainProcess(context)) {
                PushClient instance = PushClient.getInstance(context);
                boolean isSupport = instance.isSupport();
                if (isSupport) {
                    PushClient.getInstance(context).turnOnPush(new IPushActionListener() {
                        @Override
                        public void onStateChanged(int state) {
                            //0代表成功, 其他代表失败
                            ALog.d("VivoRegister", "turnOnPush", "state", state);
                            // The id is read only after turnOnPush reports state 0. An empty id is
                            // skipped, so no token is stored in that case.
                            if (state == 0) {
                                String regId = PushClient.getInstance(context).getRegId();
                                if (!TextUtils.isEmpty(regId)) {
                                    NotifManager manager = new NotifManager();
                                    manager.init(context.getApplicationContext());
                                    manager.reportThirdPushToken(regId, "VIVO_TOKEN", "1.0.4", true);
                                    ESPushManager.getInstance().setManufacturerToken(new ESPushManager.DeviceToken(ESPushManager.TokenType.VIVO, regId));
                                }
                            }
                        }
                    });
                } else {
                    ALog.e("VivoRegister", "this device is not support vivo push");
                }
            }
        } catch (Throwable e) {
            // Any Throwable from the vivo or agoo calls is logged and swallowed, so the caller's
            // init continues.
            ALog.e("VivoRegister", "register", e);
        }
    }

}
