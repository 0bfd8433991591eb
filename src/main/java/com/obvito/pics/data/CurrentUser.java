package com.obvito.pics.data;

import c.e.b.e_2;
import c.e.b.x.a;

import com.obvito.lib.account.ESAccountManager;
import com.obvito.lib.account.ESCurrentUser;
import com.obvito.lib.app.ESEventAnalyses;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Snapshot of the signed-in account at construction time. Create a new instance to see later
 * changes.
 */
public class CurrentUser extends User {
    public CurrentUser() {
        super(ESAccountManager.sharedInstance.getAccountId());
        ESAccountManager userManager = ESAccountManager.sharedInstance;
        ESCurrentUser userData = new ESCurrentUser();

        setNickName(userData.getNickName());
        setPortrait(userData.getPortraitUrl());
        setGender(userData.getGender());

        JSONObject appData = userManager.getAppData();
        // If app data fails to parse, the error is reported and app_data keeps whatever User set
        // up.
        try {
            e_2 parser = new e_2();
            User.AppData data = parser.i(appData.toString(), new a<User.AppData>() {
            }.getType());
            this.app_data.assign(data);
        } catch (Throwable e) {
            ESEventAnalyses.reportError(e);
        }
    }

    /**
     * If the serialized data is not valid JSON, nothing is saved and no error is reported.
     */
    public void saveAppData() {
        try {
            String dataText = new e_2().q(this.app_data);
            JSONObject dataJson = new JSONObject(dataText);
            ESAccountManager.sharedInstance.saveAppData(dataJson);
        } catch (JSONException e) {
        }
    }

}
