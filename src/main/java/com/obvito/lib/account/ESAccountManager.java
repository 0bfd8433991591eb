/*
 * Keeps the app's single account session: signing in with one sub-account's credentials, signing
 * out, and re-verifying the session each time the app returns to the foreground. Session state
 * lives in the account_session preferences, and accountInfo and appData are cached in memory after
 * their first read; a non-empty session_id there is what counts as signed in. Server calls go
 * through ESServerConnection to the URL prefixes set by init, which must run before any request.
 * Successful sign-in and sign-out, and verify results, fan out to the registered IAccountListener
 * objects through a snapshot of the list, in a fixed will-then-did order.
 */
package com.obvito.lib.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.common.connection.ESConnection;
import com.obvito.lib.common.connection.ESJsonConnection;
import com.obvito.lib.common.connection.ESServerConnection;
import com.obvito.lib.utils.ESJSONUtils;
import com.obvito.lib.utils.ESThread;

import java.util.ArrayList;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class ESAccountManager {
    /**
     * Created at class load, so the constructor's foreground observer is registered the first time
     * any code touches this class.
     */
    public static final ESAccountManager sharedInstance = new ESAccountManager();
    /**
     * Filled lazily by loadAccountInfo from the AccountInfo preference and replaced on sign-in;
     * localSignout does not reset it.
     */
    private JSONObject accountInfo;
    /**
     * Cache behind getAppData, set by saveAppData and nulled by localSignout, so the next read
     * reloads from the cleared preferences and yields an empty object.
     */
    private JSONObject appData;
    private ArrayList<IAccountListener> listeners;
    /**
     * Both prefixes are null until init runs, so init must precede signin, signout and any
     * foreground verify.
     */
    private static String accountUrlPrefix;
    private static String verifyUrlPrefix;

    /**
     * Within one sign-in or sign-out, each listener gets SubThreadTask first, then every
     * WillFinish, then every DidFinish; verify sends verifyWillStart before the request and then
     * either verifyDidFinish or verifyDidFail.
     */
    public interface IAccountListener {
        void signinSubThreadTask(SigninParameter param);
        void signinWillFinish(SigninParameter param);
        void signinDidFinish(SigninParameter param);
        void signoutSubThreadTask();
        void signoutWillFinish();
        void signoutDidFinish();
        void verifyWillStart();
        void verifyDidFinish(VerifyParameter param);
        void verifyDidFail();
    }

    public static class VerifyParameter {
        protected JSONObject agent;
        /**
         * Looks up subAccountName inside the agent object copied from the server response's agent
         * field.
         */
        public JSONObject getAgentData(String subAccountName) {
            return ESJSONUtils.optJSONObject(agent, subAccountName);
        }
    }

    public static class SigninParameter extends VerifyParameter {

        /**
         * Set from the account object's is_first_signin flag, and false when that flag is absent.
         */
        public boolean isFirstSignin() {
            return firstSignin;
        }

        private boolean firstSignin;
    }

    public interface ISignoutResultListener {
        public abstract void onSucc();

        public abstract void onFail();
    }

    public interface ISigninResultListener {
        public abstract void onSucc();

        public abstract void onFail();
    }

    /**
     * Stored by name under SigninSubAccount and read back with valueOf, so a renamed constant no
     * longer matches sessions that are already stored.
     */
    public enum ESSubAccount {
        QQ,
        Weixin,
        Weibo
    }

    private ESAccountManager() {
        listeners = new ArrayList<>();
        // Every foreground notification triggers verifySession, which only logs an event when
        // nobody is signed in.
        ESApplicationHelper.defaultNotificationCenter.addObserver(this, "obvito.lib.common.APP_ENTER_FOREGROUND", new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                verifySession();
            }
        });
    }

    /**
     * Appends /v1/account/ to each server, so a server value S yields S/v1/account/signin for
     * sign-in and S/v1/account/verify for verification.
     */
    public static void init(String accountAPIServer, String accountVerifyServer) {
        accountUrlPrefix = accountAPIServer + "/v1/account/";
        verifyUrlPrefix = accountVerifyServer + "/v1/account/";
    }

    /**
     * Reads the AccountInfo JSON once and then reuses the cache; a missing key returns an empty
     * string, which fails to parse, so the fallback is an empty object.
     */
    private JSONObject loadAccountInfo() {
        if (accountInfo == null) {
            SharedPreferences sessionPreferences = getSessionPreferences();
            try {
                String json = sessionPreferences.getString("AccountInfo", "");
                accountInfo = new JSONObject(json);
            } catch (Exception e) {
                accountInfo = new JSONObject();
            }
        }
        return accountInfo;
    }

    private void dispatchSigninResult(final SigninParameter param, final ISigninResultListener listener) {
        // 使链回调可以 listeners 时整个调用链中监听者无法改变
        final ArrayList<IAccountListener> listenersCopy = new ArrayList<>(this.listeners);
        // The first runnable calls signinSubThreadTask on every listener; the second calls all
        // signinWillFinish, then all signinDidFinish, and only then the caller's onSucc, so the
        // caller hears last.
        ESThread.defaultSubThread.asyncRun(new Runnable() {
            @Override
            public void run() {
                for (IAccountListener listener : listenersCopy) {
                    listener.signinSubThreadTask(param);
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                for (IAccountListener listener : listenersCopy) {
                    listener.signinWillFinish(param);
                }
                for (IAccountListener listener : listenersCopy) {
                    listener.signinDidFinish(param);
                }
                if (listener != null) {
                    listener.onSucc();
                }
            }
        });
    }

    /**
     * Only keys present in the data are written, and nickname and portrait also skip JSON null, so
     * absent fields keep their stored values; gender is written whenever its key exists.
     */
    private void saveProfile(JSONObject profile) {
        if (profile == null) {
            return;
        }
        SharedPreferences.Editor editor = getSessionPreferences().edit();
        if (profile.has("gender")) {
            editor.putInt("gender", profile.optInt("gender"));
        }
        if (profile.has("nickname") && !profile.isNull("nickname")) {
            editor.putString("nickname", profile.optString("nickname"));
        }
        if (profile.has("portrait") && !profile.isNull("portrait")) {
            editor.putString("portrait", profile.optString("portrait"));
        }
        editor.apply();
    }

    private void verifySession() {
        if (!isSignin()) {
            ESEventAnalyses.event("Account", "verify", "not-signin");
            return;
        }
        // This snapshot, taken before the request, receives verifyWillStart and, on success,
        // verifyDidFinish; the failure path instead copies whichever listeners are registered when
        // the response arrives.
        final ArrayList<IAccountListener> listenersCopy = new ArrayList<>(this.listeners);
        for (IAccountListener listener : listenersCopy) {
            listener.verifyWillStart();
        }
        final long startTime = System.currentTimeMillis();
        ESEventAnalyses.event("Account", "verify", "request");
        final JSONObject requestJSON = createServerRequestJSON();
        new ESServerConnection(verifyUrlPrefix + "verify", ESConnection.HttpMethod.POST, requestJSON, new ESJsonConnection.JsonConnectionListener() {
            @Override
            public void onConnectionFailed(int status, boolean fromServer, Exception error) {
                ESEventAnalyses.event("Account", "verify", "failed-" + status);
                for (IAccountListener listener : new ArrayList<>(listeners)) {
                    listener.verifyDidFail();
                }
            }

            @Override
            public void onConnectionSuccess(JSONObject result) {
                // Integer division truncates to whole seconds: 12,500 ms logs 12, and anything
                // from 30,000 ms up logs 30+.
                long duration = (System.currentTimeMillis() - startTime) / 1000;
                ESEventAnalyses.event("Account", "verify-duration", duration >= 30 ? "30+" : String.valueOf(duration));
                ESEventAnalyses.event("Account", "verify", "success");

                VerifyParameter param = new VerifyParameter();
                param.agent = ESJSONUtils.optJSONObject(result, "agent");

                // In the verify response the profile sits at the top level, whereas signin reads
                // it from inside the account object.
                JSONObject profile = result.optJSONObject("profile");
                saveProfile(profile);
                JSONObject appData = ESJSONUtils.optJSONObject(result, "app_data");
                saveAppData(appData);

                for (IAccountListener listener : listenersCopy) {
                    listener.verifyDidFinish(param);
                }
            }
        }).start();
    }

    /**
     * There is no duplicate check, so a listener added twice is called twice; removeSignListener
     * drops only the first occurrence.
     */
    public void addSignListener(IAccountListener listener) {
        listeners.add(listener);
    }

    /**
     * Base body for server requests: device_id is always present, and account_id and session_id
     * are added only while signed in.
     */
    public JSONObject createServerRequestJSON() {
        JSONObject result = new JSONObject();
        try {
            if (isSignin()) {
                result.put("account_id", getAccountId());
                result.put("session_id", getSessionId());
            }
            result.put("device_id", getDeviceId());
        } catch (JSONException e) {
        }
        return result;
    }

    /**
     * The isSignin guard matters because the cached accountInfo survives localSignout; without it,
     * a signed-out caller would still get the old id.
     */
    public String getAccountId() {
        if (isSignin()) {
            return ESJSONUtils.optString(loadAccountInfo(), "account_id");
        }
        return "";
    }

    /**
     * Gives each account its own preferences file named from its id, so id 42 uses account_42;
     * localSignout does not clear it, unlike the session file.
     */
    public SharedPreferences getAccountPreferences() {
        return ESApplicationHelper.getContext().getSharedPreferences("account_" + getAccountId(), Context.MODE_PRIVATE);
    }

    public JSONObject getAppData() {
        if (appData == null) {
            SharedPreferences sessionPreferences = getSessionPreferences();
            try {
                String json = sessionPreferences.getString("AppData", "");
                appData = new JSONObject(json);
            } catch (Exception e) {
                appData = new JSONObject();
            }
        }
        return appData;
    }

    /**
     * Generated once as a 32-character hex UUID without hyphens and written synchronously with
     * commit; it lives in the default preferences, so it stays stable across sign-outs.
     */
    public String getDeviceId() {
        SharedPreferences defaultPreferences = ESApplicationHelper.getInstance().getDefaultPreferences();
        String deviceId = defaultPreferences.getString("device_id", "");
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = UUID.randomUUID().toString().replace("-", "");
            defaultPreferences.edit().putString("device_id", deviceId).commit();
        }
        return deviceId;
    }

    public String getSessionId() {
        return getSessionPreferences().getString("session_id", "");
    }

    public SharedPreferences getSessionPreferences() {
        return ESApplicationHelper.getContext().getSharedPreferences("account_session", Context.MODE_PRIVATE);
    }

    /**
     * Returns null when signed out; otherwise it converts the stored constant name back with
     * valueOf.
     */
    public ESSubAccount getSigninSubAccount() {
        if (isSignin()) {
            return ESSubAccount.valueOf(getSessionPreferences().getString("SigninSubAccount", ""));
        }
        return null;
    }

    /**
     * Sign-in state is defined solely by a non-empty session_id in the session preferences.
     */
    public boolean isSignin() {
        return !TextUtils.isEmpty(getSessionId());
    }

    /**
     * Does nothing, and never runs callback, when nobody is signed in.
     */
    public void localSignout(Runnable callback) {
        if (!isSignin()) {
            return;
        }
        final ArrayList<IAccountListener> listenersCopy = new ArrayList<>(this.listeners);
        ESThread.defaultSubThread.asyncRun(new Runnable() {
            @Override
            public void run() {
                for (IAccountListener listener : listenersCopy) {
                    listener.signoutSubThreadTask();
                }
            }
        }, new Runnable() {
            @Override
            public void run() {
                for (IAccountListener listener : listenersCopy) {
                    listener.signoutWillFinish();
                }
                for (IAccountListener listener : listenersCopy) {
                    listener.signoutDidFinish();
                }
                // The clear runs after every signoutDidFinish, so listeners can still read the
                // session id, account id and profile during their callbacks; commit finishes
                // writing before callback runs.
                ESAccountManager.this.getSessionPreferences().edit().clear().commit();
                appData = null;
                if (callback != null) {
                    callback.run();
                }
            }
        });
    }

    public void removeSignListener(IAccountListener listener) {
        listeners.remove(listener);
    }

    /**
     * Replaces the cache and persists it as a string under AppData; getAppData returns this same
     * object until localSignout nulls it.
     */
    public void saveAppData(JSONObject newData) {
        appData = newData;
        getSessionPreferences().edit().putString("AppData", appData.toString()).apply();
    }

    /**
     * Returns without calling listener when a session already exists, so callers must sign out
     * before switching accounts.
     */
    public void signin(final ESSubAccount subAccount, JSONObject auth_info, JSONObject user_info, final ISigninResultListener listener) {
        if (isSignin()) {
            return;
        }
        // The request body nests the credentials under subaccount and the enum constant's name,
        // and adds the device model and device id.
        JSONObject requestInfo = new JSONObject();
        try {
            JSONObject subAccountInfo = new JSONObject();
            subAccountInfo.put("auth_info", auth_info);
            subAccountInfo.put("user_info", user_info);

            JSONObject subaccountList = new JSONObject();
            subaccountList.put(subAccount.toString(), subAccountInfo);
            requestInfo.put("subaccount", subaccountList);

            JSONObject deviceInfo = new JSONObject();
            deviceInfo.put("device_model", Build.MODEL);
            deviceInfo.put("device_id", getDeviceId());
            requestInfo.put("device_info", deviceInfo);
        } catch (JSONException e) {
        }
        final long startTime = System.currentTimeMillis();
        ESEventAnalyses.event("Account", "signin", "request");
        new ESServerConnection(accountUrlPrefix + "signin", ESConnection.HttpMethod.POST, requestInfo, new ESJsonConnection.JsonConnectionListener() {

            @Override
            public void onConnectionSuccess(JSONObject result) {
                long duration = (System.currentTimeMillis() - startTime) / 1000;
                ESEventAnalyses.event("Account", "signin-duration", duration >= 30 ? "30+" : String.valueOf(duration));
                ESEventAnalyses.event("Account", "signin", "success");

                // clear drops the previous session's keys, including profile and AppData, before
                // the new keys are written; this editor must be applied before saveProfile and
                // saveAppData apply their own editors, or the clear would wipe what they store.
                SharedPreferences.Editor editor = getSessionPreferences().edit();
                editor.clear();
                accountInfo = ESJSONUtils.optJSONObject(result, "account");
                editor.putString("AccountInfo", accountInfo.toString());
                editor.putString("SigninSubAccount", subAccount.toString());
                editor.putString("session_id", ESJSONUtils.optString(result, "session.session_id"));
                editor.apply();
                JSONObject profile = accountInfo.optJSONObject("profile");
                saveProfile(profile);
                JSONObject appData = ESJSONUtils.optJSONObject(result, "app_data");
                saveAppData(appData);

                // Built after the session is persisted, so the listeners reached through
                // dispatchSigninResult already see isSignin as true.
                SigninParameter param = new SigninParameter();
                param.firstSignin = ESJSONUtils.optBoolean(accountInfo, "is_first_signin", false);
                param.agent = ESJSONUtils.optJSONObject(result, "agent");
                dispatchSigninResult(param, listener);
            }

            @Override
            public void onConnectionFailed(int status, boolean fromServer, Exception error) {
                // Failure reaches only the caller's onFail; IAccountListener objects are not
                // notified.
                ESEventAnalyses.event("Account", "signin", "failed-" + status);
                if (listener != null) {
                    listener.onFail();
                }
            }
        }).start();
    }

    /**
     * Returns silently when not signed in; success hands onSucc to localSignout as its callback,
     * so onSucc runs only after the listeners finish and the session is cleared.
     */
    public void signout(final ISignoutResultListener resultListener) {
        if (!isSignin()) {
            return;
        }
        ESEventAnalyses.event("Account", "signout", "request");
        final long startTime = System.currentTimeMillis();
        JSONObject requestInfo = createServerRequestJSON();
        new ESServerConnection(accountUrlPrefix + "signout", ESConnection.HttpMethod.POST, requestInfo, new ESJsonConnection.JsonConnectionListener() {
            @Override
            public void onConnectionSuccess(JSONObject result) {
                long duration = (System.currentTimeMillis() - startTime) / 1000;
                ESEventAnalyses.event("Account", "signout-duration", duration >= 30 ? "30+" : String.valueOf(duration));
                ESEventAnalyses.event("Account", "signout", "success");
                localSignout(resultListener != null ? resultListener::onSucc : null);
            }

            @Override
            public void onConnectionFailed(int status, boolean fromServer, Exception error) {
                // status 900 and 901 still count as a successful signout
                if (status == 900 || status == 901) {
                    ESEventAnalyses.event("Account", "signout", "success-" + status);
                    localSignout(resultListener != null ? resultListener::onSucc : null);
                } else {
                    // Any other failure leaves the local session intact and only reports onFail.
                    ESEventAnalyses.event("Account", "signout", "failed-" + status);
                    if (resultListener != null) {
                        resultListener.onFail();
                    }
                }
            }
        }).start();
    }
}
