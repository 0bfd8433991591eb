/*
 * Xiaomi push receiver that, after the base class runs, takes the registration id from the result
 * of a register command and stores it as the XIAOMI manufacturer token.
 */
package com.obvito.lib.push.pushtoken;

import android.content.Context;
import android.text.TextUtils;

import com.obvito.lib.push.ESPushManager;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;

import java.util.List;

import org.android.agoo.xiaomi.MiPushBroadcastReceiver;

public class XiaomiReceiver extends MiPushBroadcastReceiver {

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage miPushCommandMessage) {
        super.onReceiveRegisterResult(context, miPushCommandMessage);
        String command = miPushCommandMessage.getCommand();
        List<String> commandArguments = miPushCommandMessage.getCommandArguments();
        String regId = null;
        String firstArgument = null;
        // The id is the first command argument, and it is used only for the command "register"
        // with result code 0. For example, "register" with code 0 and arguments ["abc"] stores
        // "abc". A nonzero code or an empty argument list leaves regId null, and nothing is
        // stored.
        if (commandArguments != null && commandArguments.size() > 0) {
            firstArgument = commandArguments.get(0);
        }

        if ("register".equals(command)) {
            if (0L == miPushCommandMessage.getResultCode()) {
                regId = firstArgument;
            }
        }
        if (!TextUtils.isEmpty(regId)) {
            ESPushManager.getInstance().setManufacturerToken(new ESPushManager.DeviceToken(ESPushManager.TokenType.XIAOMI, regId));
        }
    }
}
