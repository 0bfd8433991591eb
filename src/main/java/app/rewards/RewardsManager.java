/*
 * Keeps two reward counters that decide whether ads are turned off, stores them in preferences and
 * keeps them in step with the server. The counters are loaded when the singleton is built. They
 * are replaced from sign-in or verify data and from server query replies, and raised locally after
 * a payment through addReward. Each of these updates goes through applyCounts. It saves the
 * counters and, only when an unlock state flips, updates the ad-free flag and posts a
 * notification. The preferences store depends on sign-in state, so reads and writes follow
 * whichever account is current.
 */
package app.rewards;

import android.content.SharedPreferences;

import com.obvito.lib.account.ESAccountManager;
import com.obvito.lib.ad.ESAdObject;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.app.ESVersionManager;
import com.obvito.lib.common.connection.ESConnection;
import com.obvito.lib.common.connection.ESJsonConnection;
import com.obvito.lib.common.connection.ESServerConnection;

import app.pic.sync.ServerRequest;

import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class RewardsManager {
    /**
     * Created when the class loads, which runs the loading and listener setup in the constructor
     * once.
     */
    public static final RewardsManager instance = new RewardsManager();
    private final RewardState state = new RewardState();
    private ESServerConnection connection;

    private RewardsManager() {
        loadState();

        ESAdObject.setAdFree(isAdFree());
        // On returning to the foreground while signed out, the server is queried only if ads are
        // already off or the da count is still negative.
        ESApplicationHelper.defaultNotificationCenter.addObserver(this, "obvito.lib.common.APP_ENTER_FOREGROUND", new Observer() {
            @Override
            public void update(Observable o, Object data) {
                if (!ESAccountManager.sharedInstance.isSignin()) {
                    if (isAdFree() || state.daCount < 0) {
                        queryServer();
                    }
                }
            }
        });
        ESAccountManager.sharedInstance.addSignListener(new ESAccountManager.IAccountListener() {
            @Override
            public void verifyWillStart() {
            }

            @Override
            public void verifyDidFinish(ESAccountManager.VerifyParameter parameter) {
                // Verify and sign-in both carry server counts under "adfi", and null or empty data
                // leaves the state unchanged.
                applyServerData(parameter.getAgentData("adfi"));
            }

            @Override
            public void verifyDidFail() {
            }

            @Override
            public void signinWillFinish(ESAccountManager.SigninParameter parameter) {
            }

            @Override
            public void signinDidFinish(ESAccountManager.SigninParameter parameter) {
                applyServerData(parameter.getAgentData("adfi"));
            }

            @Override
            public void signinSubThreadTask(ESAccountManager.SigninParameter parameter) {
            }

            @Override
            public void signoutWillFinish() {
                // Signing out drops the aa count to 0 but keeps da, then updates the ad-free flag
                // to match.
                state.aaCount = 0;
                ESAdObject.setAdFree(isAdFree());
            }

            @Override
            public void signoutDidFinish() {
            }

            @Override
            public void signoutSubThreadTask() {
            }
        });
    }

    private void notifyAdFreeChanged() {
        ESAdObject.setAdFree(isAdFree());
        ESApplicationHelper.defaultNotificationCenter.notifyOnMainThread("UserRewardsManager.NOTIFICATION_AD_FREE_CHANGED");
    }

    private void loadState() {
        SharedPreferences pref = getPreferences();
        //为0时是初次安装，为-1时是升级
        int defaultValue = ESVersionManager.sharedInstance.isUpgradeUser() ? -1 : 0;
        state.aaCount = pref.getInt("irafi_aa", defaultValue);
        state.daCount = pref.getInt("irafi_da", defaultValue);
    }

    /**
     * commit() writes synchronously, so the values are stored before applyCounts goes on to
     * notify.
     */
    private void saveState() {
        getPreferences().edit()
                .putInt("irafi_aa", state.aaCount)
                .putInt("irafi_da", state.daCount)
                .commit();
    }

    private void applyServerData(JSONObject json) {
        if (null != json && json.length() > 0) {
            // Values are read as doubles and truncated, and missing keys become 0; for example,
            // {"da": 3.7} gives da 3 and aa 0.
            int daCount = (int) json.optDouble("da", 0);
            int aaCount = (int) json.optDouble("aa", 0);
            applyCounts(daCount, aaCount);
        }
    }

    private void applyCounts(int daCount, int aaCount) {
        boolean oldDA = isDaUnlocked();
        boolean oldAA = isAaUnlocked();
        state.aaCount = aaCount;
        state.daCount = daCount;
        saveState();

        // Notifies only when an unlock flag changes. For example, da going from 3 to 6 stays
        // unlocked and sends nothing, while 0 to 3 sends a notification.
        if (oldDA != isDaUnlocked() || oldAA != isAaUnlocked()) {
            notifyAdFreeChanged();
        }
    }

    public void addReward(int amount) {
        // Negative counts from the upgrade default are treated as 0 before adding, so da -1 plus 6
        // gives 6. When signed out, aa is passed as 0.
        int da = state.daCount < 0 ? 0 : state.daCount;
        da += amount;

        int aa = 0;
        if (ESAccountManager.sharedInstance.isSignin()) {
            aa = state.aaCount < 0 ? 0 : state.aaCount;
            aa += amount;
        }
        applyCounts(da, aa);
    }

    public SharedPreferences getPreferences() {
        ESAccountManager accountManager = ESAccountManager.sharedInstance;
        if (accountManager.isSignin()) {
            return accountManager.getAccountPreferences();
        } else {
            return ESApplicationHelper.getInstance().getDefaultPreferences();
        }
    }

    public boolean isAaUnlocked() {
        return state.aaCount >= 9;
    }

    /**
     * Ads are off once either counter reaches its threshold, which is 3 for da and 9 for aa. So
     * the smallest amount alone unlocks da.
     */
    public boolean isAdFree() {
        return isDaUnlocked() || isAaUnlocked();
    }

    public boolean isDaUnlocked() {
        return state.daCount >= 3;
    }

    public void queryServer() {
        // A query that is still running is left to finish rather than starting a second one.
        if (null != connection && connection.getConnectionStatus() == ESConnection.ConnectionStatus.Running) {
            return;
        }
        String url = ServerRequest.getServerApi("iap.rewards.query") + "/v1/iap/rewards/query";
        JSONObject params = ServerRequest.createParams();
        connection = new ESServerConnection(url, ESConnection.HttpMethod.POST, params, new ESJsonConnection.JsonConnectionListener() {
            @Override
            public void onConnectionSuccess(JSONObject json) {
                applyServerData(json);
            }

            @Override
            public void onConnectionFailed(int i, boolean b, Exception e) {
            }
        });
        connection.start();
    }

    // Calling this only makes sure the singleton has been created.
    public static void init() {
    }

    class RewardState {
        int daCount;
        int aaCount;
    }
}
