/*
 * Decides, from launch counts kept in default SharedPreferences, when to show a bottom dialog
 * asking the user to rate the app. show() opens the dialog only while the shown flag is false and
 * the launch count has reached the stored baseline plus the threshold. The dialog sets the flag
 * when it is destroyed, so it appears once. The app-upgrade listener registered by the private
 * constructor can clear the flag and move the baseline, which allows the dialog to appear again.
 */
package com.obvito.pics.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.bstoneinfo.pics.R;
import com.obvito.lib.activity.ESPanelActivity;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.app.ESConfig;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.panel.dialog.ESBottomDialogPanel;
import com.obvito.lib.utils.ESUtils;
import com.obvito.pics.settings.FeedbackActivity;

public class MarketRateAlertManager {

    /**
     * Created eagerly with the class, so the upgrade listener is registered exactly once per
     * process.
     */
    private static final MarketRateAlertManager instance = new MarketRateAlertManager();

    public static MarketRateAlertManager getInstance() {
        return instance;
    }

    // Calling this loads the class, which creates the instance and registers the upgrade listener
    public static void init() {
    }

    private MarketRateAlertManager() {
        ESApplicationHelper.getInstance().addAppUpgradeListener(new ESApplicationHelper.AppUpgradeListener() {
            @Override
            public void onAppUpgrade(int previousVersion) {
                SharedPreferences spf = ESApplicationHelper.getInstance().getDefaultPreferences();
                // Reset only on upgrades from a version below 71, or after the alert has been
                // shown; a countdown that has not finished carries over unchanged.
                if (previousVersion < 71 || spf.getBoolean("MarketRateAlert_Did_Show", false)) {
                    // Reset the alert; upgrades from before version 71 count half the threshold as already passed
                    long start = ESApplicationHelper.getInstance().getStartTimes();
                    if (previousVersion < 71) {
                        // Integer halving: with 30 launches and a threshold of 25, the baseline
                        // becomes 30 - 12 = 18, so the alert is due at launch 43 instead of 55.
                        start -= getThreshold() / 2;
                        if (start < 0)
                            start = 0;
                    }
                    spf.edit().putBoolean("MarketRateAlert_Did_Show", false)
                            .putLong("MarketRateAlert_LastShow_SessionID", start)
                            .apply();
                }
            }

            @Override
            public void afterAppUpgrade() {

            }
        });
    }

    private int getThreshold() {
        // Clamped so that the threshold is never below 10 launches, whatever the configured value.
        return Math.max(10, ESConfig.getInteger(25, "app.market_rate_alert_threshold"));
    }

    public boolean show(ESPanelActivity activity) {
        SharedPreferences spf = ESApplicationHelper.getInstance().getDefaultPreferences();
        if (spf.getBoolean("MarketRateAlert_Did_Show", false))
            return false;
        int threshold = getThreshold();
        long lastShowTimes = spf.getLong("MarketRateAlert_LastShow_SessionID", 0);
        long startTimes = ESApplicationHelper.getInstance().getStartTimes();
        // Example: baseline 18 and threshold 25 return false for launches below 43 and show the
        // dialog from launch 43 on.
        if (startTimes < lastShowTimes + threshold)
            return false;

        MarketRateAlertDialog dlg = new MarketRateAlertDialog(activity);
        // Returning true only means the dialog was added; the shown flag is written when the
        // dialog is destroyed.
        activity.getMainPanel().addChild(dlg);
        return true;
    }

    //region Rate Alert Dialog
    private class MarketRateAlertDialog extends ESBottomDialogPanel {
        public MarketRateAlertDialog(Context context) {
            super(context, R.layout.market_rate_alert_dialog, R.string.alert_rate_title, true);
            // The user must press a button, because touching outside the dialog does not close it.
            setCanceledOnTouchOutside(false);
        }

        @Override
        protected void destroy() {
            // Setting the flag here covers every button, because each one dismisses, as well as
            // any other path that destroys the panel.
            ESApplicationHelper.getInstance().getDefaultPreferences().edit()
                    .putBoolean("MarketRateAlert_Did_Show", true)
                    .apply();
            super.destroy();
        }

        @Override
        protected void onLoad() {
            super.onLoad();

            ESEventAnalyses.event("OpenMarket", "Alert", "Show");

            setOnClickListener(R.id.btn_feed_back, v -> onFeedbackClick(v));

            setOnClickListener(R.id.btn_five_stars, v -> onFiveStarsClick(v));
        }

        private void onFeedbackClick(View v) {
            ESEventAnalyses.event("OpenMarket", "Alert", "ClickFeedback");
            Intent intent = new Intent(getContext(), FeedbackActivity.class);
            getActivity().startActivity(intent);
            dismiss();
        }

        private void onFiveStarsClick(View v) {
            ESEventAnalyses.event("OpenMarket", "Alert", "ClickFiveStars");
            ESEventAnalyses.event("OpenMarket", "From", "Alert");
            // openMarket reports failure as a returned exception, and null means the market
            // opened; both outcomes are logged below.
            Exception openMarketException = ESUtils.openMarket(getActivity());

            if (null == openMarketException)
                ESEventAnalyses.event("OpenMarket", "result", "Succ");
            else
                ESEventAnalyses.event("OpenMarket", "result", "Fail - " + openMarketException);

            dismiss();
        }
    }
    //endregion
}
