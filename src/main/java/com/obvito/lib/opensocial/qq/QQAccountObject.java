/*
 * Signs a user in to QQ through the Tencent SDK and caches the results in the app's default
 * preferences. login installs an activity-result hook and starts the SDK login. On success it
 * stores the raw auth JSON and the time it was saved, rebuilds the SDK's open id and token from
 * them in initOpenidAndToken, and then fetches the profile, which is stored before notifySuccess.
 * Failures and cancellations at either step go to notifyFail or notifyCancel, and each step is
 * logged as an OpenLogin analytics event. getAuthInfo and getUserInfo read the cached JSON back,
 * and logout clears the cached keys.
 */
package com.obvito.lib.opensocial.qq;

import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.obvito.lib.activity.ESActivity;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.app.ESConfig;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.opensocial.ESOpenSocialMgr;
import com.obvito.lib.opensocial.R;
import com.obvito.lib.opensocial.SocialAccountObject;
import com.tencent.connect.UserInfo;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class QQAccountObject extends SocialAccountObject {
	public QQAccountObject(ESActivity activity) {
		super(activity);
	}

	/**
	 * Reads the permission scope from configuration and falls back to "get_user_info" when the
	 * value is null or empty.
	 */
	private String getScope() {
		String s = ESConfig.getString("opensocial", "appKey", "qq", "scope");
		return TextUtils.isEmpty(s) ? "get_user_info" : s;
	}

	@Override
	public String getSocialAppName() {
		return activity.getString(R.string.opensocial_app_qq);
	}

	@Override
	public void login() {
		final IUiListener listener = new IUiListener() {
			@Override
			public void onWarning(int warning) {
				ESEventAnalyses.event("OpenLogin", "qqlogin", "warning-" + warning);
			}

			@Override
			public void onError(UiError error) {
				ESEventAnalyses.event("OpenLogin", "qqlogin", "error-" + error.errorCode);
				notifyFail(error.errorCode + " " + error.errorMessage + " " + error.errorDetail);
			}

			@Override
			public void onComplete(Object obj) {
				// Auth info and the save time are stored first because initOpenidAndToken reads
				// both back from preferences, and fetchUserInfo then needs the token that method
				// sets.
				JSONObject json = (JSONObject) obj;
				ESEventAnalyses.event("OpenLogin", "qqlogin", "complete-" + json.optString("ret"));
				SharedPreferences.Editor config = ESApplicationHelper.getInstance().getDefaultPreferences().edit();
				config.putString("QQAuthInfo", String.valueOf(json));
				config.putLong("QQAuthTime", System.currentTimeMillis());
				config.commit();
				initOpenidAndToken();
				fetchUserInfo();
			}

			@Override
			public void onCancel() {
				ESEventAnalyses.event("OpenLogin", "qqlogin", "cancel");
				notifyCancel();
			}
		};

		// Registered before login starts, so the result returned to this activity is passed to
		// Tencent.onActivityResultData and reaches the listener above.
		activity.setActivityResultListener(new ESActivity.ActivityResultListener() {
			@Override
			public void onResult(int requestCode, int resultCode, Intent data) {
				Tencent.onActivityResultData(requestCode, resultCode, data, listener);
			}
		});

		String scope = getScope();
		// Logging the shared Tencent API out first drops any earlier session before the new login
		// request.
		ESOpenSocialMgr.getTencentApi().logout(activity);
		ESOpenSocialMgr.getTencentApi().login(activity, scope, listener);
		ESEventAnalyses.event("OpenLogin", "qqlogin", "request");
	}

	@Override
	public void logout() {
		// Removes the three keys that login and fetchUserInfo write, so getAuthInfo and
		// getUserInfo then return empty objects.
		SharedPreferences.Editor config = ESApplicationHelper.getInstance().getDefaultPreferences().edit();
		config.remove("QQAuthTime");
		config.remove("QQAuthInfo");
		config.remove("QQUserInfo");
		config.commit();
		ESOpenSocialMgr.getTencentApi().logout(activity);
	}

	public static void initOpenidAndToken() {
		SharedPreferences preferences = ESApplicationHelper.getInstance().getDefaultPreferences();
		String user_data = preferences.getString("QQAuthInfo", "");
		// If parsing fails, the open id and token on the shared API are left untouched; this
		// happens with empty stored info, or with a missing expires_in, where parseLong throws
		// before setOpenId.
		try {
			JSONObject json = new JSONObject(user_data);
			String openidString = json.optString("openid");
			String tokenString = json.optString("access_token");
			String expiresString = json.optString("expires_in");
			long timeStamp = preferences.getLong("QQAuthTime", 0);
			// expires_in counts seconds from the save time, and the token is passed with the
			// seconds still left. For example, expires_in "3600" saved 600,000 ms ago gives
			// 3,600,000 − 600,000 = 3,000,000 ms, which is passed as "3000".
			long expiresTime = timeStamp + Long.parseLong(expiresString) * 1000;
			ESOpenSocialMgr.getTencentApi().setOpenId(openidString);
			ESOpenSocialMgr.getTencentApi().setAccessToken(tokenString, String.valueOf((expiresTime - System.currentTimeMillis()) / 1000));
		} catch (Exception e) {}
	}

	@Override
	public JSONObject getAuthInfo() {
		// Returns the stored auth JSON, or an empty object when nothing is stored or the stored
		// text cannot be parsed.
		String data = ESApplicationHelper.getInstance().getDefaultPreferences().getString("QQAuthInfo", "");
		try {
			return new JSONObject(data);
		} catch (Exception e) {}
		return new JSONObject();
	}

	public void fetchUserInfo() {
		// Uses the token held by the shared Tencent API, so initOpenidAndToken must run first. The
		// profile is saved under "QQUserInfo" before notifySuccess, and this is the only place in
		// login's flow that reports success.
		UserInfo userInfo = new UserInfo(activity, ESOpenSocialMgr.getTencentApi().getQQToken());
		userInfo.getUserInfo(new IUiListener() {
			@Override
			public void onWarning(int warning) {
				ESEventAnalyses.event("OpenLogin", "qquser", "warning-" + warning);
			}

			@Override
			public void onError(UiError error) {
				ESEventAnalyses.event("OpenLogin", "qquser", "error-" + error.errorCode);
				notifyFail(error.errorCode + " " + error.errorMessage + " " + error.errorDetail);
			}

			@Override
			public void onComplete(Object obj) {
				JSONObject json = (JSONObject) obj;
				SharedPreferences.Editor config = ESApplicationHelper.getInstance().getDefaultPreferences().edit();
				config.putString("QQUserInfo", String.valueOf(json));
				config.commit();
				ESEventAnalyses.event("OpenLogin", "qquser", "complete-" + json.optString("ret"));
				notifySuccess();
			}

			@Override
			public void onCancel() {
				ESEventAnalyses.event("OpenLogin", "qquser", "cancel");
				notifyCancel();
			}
		});
	}

	@Override
	public JSONObject getUserInfo() {
		// Works like getAuthInfo but for the profile, and only JSONException is caught here.
		String data = ESApplicationHelper.getInstance().getDefaultPreferences().getString("QQUserInfo", "");
		try {
			return new JSONObject(data);
		} catch (JSONException e) {}
		return new JSONObject();
	}
}
