/*
 * Exposes the signed-in user's gender, nickname and portrait URL by reading, on every call, the
 * values saveProfile stores in the session preferences, with Unknown gender and empty strings as
 * defaults.
 */
package com.obvito.lib.account;

public class ESCurrentUser implements IESUser {

    @Override
    public ESUser.Gender getGender() {
        return ESUser.Gender.valueOf(ESAccountManager.sharedInstance.getSessionPreferences().getInt("gender", ESUser.Gender.Unknown.value()));
    }

    @Override
    public String getNickName() {
        return ESAccountManager.sharedInstance.getSessionPreferences().getString("nickname", "");
    }

    @Override
    public String getPortraitUrl() {
        return ESAccountManager.sharedInstance.getSessionPreferences().getString("portrait", "");
    }

}
