/*
 * Holds a fixed notification key and enabled flag and adds them, under fl.notification keys, to
 * the JSON that JsonConvertible builds.
 */
package analytics;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public final class NotificationSetting extends JsonConvertible {

  public final String notificationKey;
  public final boolean notificationEnabled;

  public NotificationSetting(@NonNull String notificationKey, boolean notificationEnabled) {
    this.notificationKey = notificationKey;
    this.notificationEnabled = notificationEnabled;
  }

  @Override
  public final JSONObject toJson() throws JSONException {
    JSONObject jsonObject = super.toJson();

    // Add notification key if it's not empty
    if (!TextUtils.isEmpty(notificationKey)) {
      jsonObject.put("fl.notification.key", notificationKey);
    }
    // The enabled flag is always written, even when the key was left out because it was empty.
    jsonObject.put("fl.notification.enabled", notificationEnabled);

    return jsonObject;
  }
}
