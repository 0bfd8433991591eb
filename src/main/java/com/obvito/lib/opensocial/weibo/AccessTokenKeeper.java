/*
 * Saves and restores the Weibo OAuth token in a private preferences file: the uid, token, refresh
 * token and expiry time. Both methods use the same fixed keys, and they must stay in step for a
 * saved token to read back.
 */
package com.obvito.lib.opensocial.weibo;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * Keeps the Weibo access token in its own preferences file, so later shares can reuse it.
 */
public class AccessTokenKeeper {
    private static final String PREFERENCES_NAME = "com_weibo_sdk_android";

    private static final String KEY_UID = "uid";
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_EXPIRES_IN = "expires_in";
    private static final String KEY_REFRESH_TOKEN = "refresh_token";

    public static void writeAccessToken(Context context, Oauth2AccessToken token) {
        // A null context or token writes nothing.
        if (null == context || null == token) {
            return;
        }

        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(KEY_UID, token.getUid());
        editor.putString(KEY_ACCESS_TOKEN, token.getToken());
        editor.putString(KEY_REFRESH_TOKEN, token.getRefreshToken());
        // The expiry time from getExpiresTime is stored under the expires_in key and read back
        // with setExpiresTime, so the key name and its value differ in meaning.
        editor.putLong(KEY_EXPIRES_IN, token.getExpiresTime());
        // apply updates the in-memory preferences at once and writes the file in the background,
        // so an immediate readAccessToken already sees the new values.
        editor.apply();
    }

    public static Oauth2AccessToken readAccessToken(Context context) {
        if (null == context) {
            return null;
        }

        // A token object is returned even when nothing was saved, filled with the defaults below
        // and an expiry of 0, so callers cannot test for null to find a missing token.
        Oauth2AccessToken token = new Oauth2AccessToken();
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        token.setUid(pref.getString(KEY_UID, ""));
        token.setToken(pref.getString(KEY_ACCESS_TOKEN, ""));
        token.setRefreshToken(pref.getString(KEY_REFRESH_TOKEN, ""));
        token.setExpiresTime(pref.getLong(KEY_EXPIRES_IN, 0));
        return token;
    }
}
