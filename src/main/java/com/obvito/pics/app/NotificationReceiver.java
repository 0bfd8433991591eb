/*
 * Turns a push-open broadcast into navigation and analytics. The JSON in the "extra" string is
 * parsed and a PushOpen event is logged with its action. Only a "hot_search" action with a data
 * object goes on to showHotSearch. That method starts the main screen with the web image list on
 * top, then reports the click to RecommendUpdater with the notification's topic and description.
 */
package com.obvito.pics.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.pic.sync.RecommendUpdater;

import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.utils.ESJSONUtils;
import com.obvito.lib.utils.ESUtils;
import com.obvito.pics.imagelist.WebImageListActivity;
import com.obvito.pics.main.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String extra = intent.getStringExtra("extra");
        // A missing or empty extra ends handling before any event is logged.
        if (TextUtils.isEmpty(extra)) {
            return;
        }
        JSONObject obj;
        // Malformed JSON is dropped silently, so nothing is logged or opened.
        try {
            obj = new JSONObject(extra);
        } catch (Exception e) {
            return;
        }

        String action = obj.optString("action");
        // Logged for every parseable payload, even unknown actions, before the action is checked.
        ESEventAnalyses.event("PushOpen", "action", action);
        JSONObject data = obj.optJSONObject("data");
        // May be null; it is passed on as is.
        JSONObject notification = obj.optJSONObject("notification");
        if (TextUtils.equals(action, "hot_search") && data != null) {
            showHotSearch(context, data, notification);
        }
    }

    private void showHotSearch(Context context, JSONObject data, JSONObject notification) {
        String title = data.optString("title");
        String key = data.optString("key");
        key = ESUtils.ifEmpty(key, title);
        Intent intentMain = new Intent(context, MainActivity.class);
        // A receiver context is not an Activity, so Android requires NEW_TASK to start an activity
        // from it.
        intentMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Intent intentWeb = new Intent(context, WebImageListActivity.class);
        intentWeb.putExtra("title", title);
        intentWeb.putExtra("key", key);
        intentWeb.putExtra("reportPlacement", 7);
        intentWeb.putExtra("adSubPlacement", "push");
        intentWeb.putExtra("entrySource", "RecommendSearch");
        // The last intent ends up on top, so pressing back from the image list lands on
        // MainActivity.
        context.startActivities(new Intent[]{intentMain, intentWeb});
        //收集热门搜索的推送点击
        String topic = ESJSONUtils.optString(notification, "topic");
        String desc = ESJSONUtils.optString(notification, "description");
        JSONObject metaData = new JSONObject();
        try {
            // Empty fields are left out, so metaData can be an empty object.
            if (!TextUtils.isEmpty(topic)) {
                metaData.put("topic", topic);
            }
            if (!TextUtils.isEmpty(desc)) {
                metaData.put("description", desc);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RecommendUpdater.instance.sendSearchUpdate("pshmsg", title, key, metaData);
    }

}
