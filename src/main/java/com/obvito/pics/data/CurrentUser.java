/*
 * Builds the signed-in user from the shared account manager and profile: the account id, nickname,
 * portrait and gender come from them, and the app-specific data is parsed with Gson from the
 * account's stored JSON into app_data. saveAppData reverses this, serializing app_data with Gson
 * and handing the JSON to the account manager to store.
 */
package com.obvito.pics.data;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.obvito.lib.account.ESAccountManager;
import com.obvito.lib.account.ESCurrentUser;
import com.obvito.lib.app.ESEventAnalyses;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrentUser extends User {
    public CurrentUser() {
        super(ESAccountManager.sharedInstance.getAccountId());
        ESAccountManager userManager = ESAccountManager.sharedInstance;
        ESCurrentUser userData = new ESCurrentUser();

        setNickName(userData.getNickName());
        setPortrait(userData.getPortraitUrl());
        setGender(userData.getGender());

        JSONObject appData = userManager.getAppData();
        // A null or malformed app data object throws inside this block and is only reported, so
        // app_data is left unassigned rather than the constructor failing.
        try {
            Gson parser = new Gson();
            User.AppData data = parser.fromJson(appData.toString(), new TypeToken<User.AppData>() {
            }.getType());
            this.app_data.assign(data);
        } catch (Throwable e) {
            ESEventAnalyses.reportError(e);
        }
    }

    public void saveAppData() {
        try {
            String dataText = new Gson().toJson(this.app_data);
            JSONObject dataJson = new JSONObject(dataText);
            ESAccountManager.sharedInstance.saveAppData(dataJson);
        } catch (JSONException e) {
        }
    }

}
