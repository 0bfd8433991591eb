/*
 * Polls the session's device id and re-posts itself with the retry delay until a usable value
 * appears, then caches it and stops rescheduling.
 */
package app.task;

import android.os.Handler;
import android.text.TextUtils;

import tracker.DebugLog;
import tracker.AppSession;

public class DeviceIdTask extends DelayedHandlerTask {

    DeviceIdTask(Handler handler, long interval, long retryDelay) {
        super(handler, interval, retryDelay);
    }

    @Override
    public void run() {
        String deviceId = AppSession.getDeviceInfo().getDeviceId();
        //直至获取到Device id
        if (TextUtils.isEmpty(deviceId) || "0".equals(deviceId)) {
            scheduleAfter(getRetryDelay());
            DebugLog.log("[DeviceIdTask] did is null, continue check.");
        } else {
            //缓存Device id
            AppSession.getCache().saveDeviceId(deviceId);
            DebugLog.log("[DeviceIdTask] did is " + deviceId);
        }
    }
}
