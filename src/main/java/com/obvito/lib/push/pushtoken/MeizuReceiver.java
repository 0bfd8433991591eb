/*
 * Meizu push receiver that, after the base class handles the registration status, stores a
 * non-empty push id as the MEIZU manufacturer token; a null status or an empty id is ignored.
 */
package com.obvito.lib.push.pushtoken;

import android.content.Context;
import android.text.TextUtils;

import com.obvito.lib.push.ESPushManager;
import com.meizu.cloud.pushsdk.platform.message.RegisterStatus;

import org.android.agoo.mezu.MeizuPushReceiver;

public class MeizuReceiver extends MeizuPushReceiver {
    @Override
    public void onRegisterStatus(Context context, RegisterStatus registerStatus) {
        super.onRegisterStatus(context, registerStatus);
        if (registerStatus != null && !TextUtils.isEmpty(registerStatus.getPushId())) {
            String pushId = registerStatus.getPushId();
            ESPushManager.getInstance().setManufacturerToken(new ESPushManager.DeviceToken(ESPushManager.TokenType.MEIZU, pushId));
        }
    }
}
