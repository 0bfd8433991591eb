/*
 * Builds the profile screen as a vertical list of tappable rows once onLoad runs: ad-free rewards,
 * recent and followed album lists, app sharing, an optional market-rating row, and settings. Each
 * row's click opens an activity or dialog and logs an analytics event. The settings row shows a
 * badge of 1 when AppConfig reports an upgrade URL. refreshBadge applies that badge, and it runs
 * at the end of onLoad and again on each "PROFILE_BADGE_CHANGED" notification. The ad-free row's
 * title follows ESAdObject.isAdEnable and is refreshed when the ad-free-changed notification
 * arrives.
 */
package com.obvito.pics.profile;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import app.rewards.RewardsDialog;
import ads.ui.ShareHelper;

import com.bstoneinfo.pics.R;
import com.obvito.lib.ad.ESAdObject;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.app.ESConfig;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.ui.frame.ESFrame;
import com.obvito.lib.utils.ESUtils;
import com.obvito.pics.app.AppConfig;
import com.obvito.pics.search.FollowAlbumListActivity;
import com.obvito.pics.settings.SettingsActivity;

import java.util.Observable;
import java.util.Observer;

public class BadgeManager extends ESFrame {
    /**
     * Both rows stay null until onLoad builds them; refreshAdFreeTitle uses adFreeItem without a
     * check, so it is only called once that row exists.
     */
    private ProfileItemFrame settingsItem;
    private ProfileItemFrame adFreeItem;

    public BadgeManager(Context context) {
        // The root is a new vertical LinearLayout, so the rows added with addChild in onLoad stack
        // from top to bottom in the order they are added.
        super(new LinearLayout(context));
        LinearLayout layout = (LinearLayout) getRootView();
        layout.setOrientation(LinearLayout.VERTICAL);
    }

    private void refreshAdFreeTitle() {
        // Picks one of two title strings depending on whether ads are currently enabled.
        adFreeItem.setTitleResource(ESAdObject.isAdEnable() ? R.string.profile_item_rewards_for_adfree : R.string.profile_item_rewards_for_normal);
    }

    /**
     * Static, so callers can read the count without an instance: 1 when an upgrade URL exists,
     * otherwise 0, the same rule refreshBadge applies to the row.
     */
    public static int getBadgeCount() {
        return AppConfig.hasUpgradeUrl() ? 1 : 0;
    }

    private void openMarket(View v) {
        ESEventAnalyses.event("OpenMarket", "From", "Profile");
        // openMarket returns null on success or the exception it hit, and the result event records
        // "Succ" or "Fail - " followed by that exception's text.
        Exception e = ESUtils.openMarket(getActivity());

        if (e == null) {
            ESEventAnalyses.event("OpenMarket", "result", "Succ");
        } else {
            ESEventAnalyses.event("OpenMarket", "result", "Fail - " + e);
        }
    }

    /**
     * Both arguments are ignored, so every badge notification triggers a full refresh.
     */
    private void onBadgeChanged(Observable observable, Object o) {
        refreshBadge();
    }

    /**
     * tableName ("Recent" or "Follow" here) goes to the list activity as the "TableName" extra and
     * also becomes the analytics label; the title resource is resolved to text before it is put in
     * the intent.
     */
    private void openFavoriteList(String tableName, int titleResId) {
        Intent intent = new Intent(getContext(), FollowAlbumListActivity.class);
        intent.putExtra("title", getContext().getString(titleResId));
        intent.putExtra("TableName", tableName);
        getActivity().startActivity(intent);
        ESEventAnalyses.event("MyFavoriteCardClick", "Label", tableName);
    }

    /**
     * settingsItem is null until onLoad builds it, so calls made earlier only return the flag. The
     * badge is set to 1 or reset to 0 here.
     */
    public int refreshBadge() {
        if (settingsItem != null) {
            if (AppConfig.hasUpgradeUrl()) {
                settingsItem.setBadgeCount(1);
            } else {
                settingsItem.setBadgeCount(0);
            }
        }

        // The count is recomputed from AppConfig rather than read from the row, so the result is
        // the same before and after onLoad.
        return getBadgeCount();
    }

    @Override
    protected void onLoad() {
        super.onLoad();

        adFreeItem = new ProfileItemFrame(getContext());
        adFreeItem.setIconResource(R.drawable.ic_profile_adfree);
        addChild(adFreeItem);
        adFreeItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                RewardsDialog dialog = new RewardsDialog(getActivity());
                dialog.show();
                ESEventAnalyses.event("UserRewards", "From", "Profile");
            }
        });
        // Sets the title once at load; the observer registered next keeps it in step with later
        // ad-free changes.
        refreshAdFreeTitle();
        ESApplicationHelper.defaultNotificationCenter.addObserver(this, "UserRewardsManager.NOTIFICATION_AD_FREE_CHANGED", new Observer() {

            @Override
            public void update(Observable o, Object arg) {
                refreshAdFreeTitle();
            }
        });


        // One local variable is reused for the recent, follow, share and rate rows because nothing
        // touches them after setup; only settingsItem is kept in a field, since refreshBadge
        // updates it.
        ProfileItemFrame frame = new ProfileItemFrame(getContext());
        frame.setTitleResource(R.string.favorite_tab_recent);
        frame.setIconResource(R.drawable.ic_profile_recent);
        addChild(frame);
        frame.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openFavoriteList("Recent", R.string.favorite_tab_recent);
            }
        });

        frame = new ProfileItemFrame(getContext());
        frame.setTitleResource(R.string.favorite_tab_follow);
        frame.setIconResource(R.drawable.ic_profile_follow);
        addChild(frame);
        frame.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openFavoriteList("Follow", R.string.favorite_tab_follow);
            }
        });

        frame = new ProfileItemFrame(getContext());
        frame.setTitleResource(R.string.appshare_title);
        frame.setIconResource(R.drawable.ic_profile_appshare);
        addChild(frame);
        frame.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ESEventAnalyses.event("AppExitShare", "Entry", "Profile");
                ShareHelper.showShareDialog(getActivity());
            }
        });

        // The rate row appears only when the config flag is true (default false); an "Entry" event
        // records "ProfileShow" or "ProfileHide" either way.
        if (ESConfig.getBoolean(false, "app.show_profile_rate")) {
            ESEventAnalyses.event("OpenMarket", "Entry", "ProfileShow");
            frame = new ProfileItemFrame(getContext());
            frame.setTitleResource(R.string.profile_rate_title);
            frame.setIconResource(R.drawable.ic_profile_rate);
            addChild(frame);
            frame.setOnClickListener(this::openMarket);
        } else {
            ESEventAnalyses.event("OpenMarket", "Entry", "ProfileHide");
        }

        // 设置
        settingsItem = new ProfileItemFrame(getContext());
        settingsItem.setTitleResource(R.string.other_settings);
        settingsItem.setIconResource(R.drawable.ic_profile_settings);
        addChild(settingsItem);
        settingsItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                getActivity().startActivity(new Intent(getContext(), SettingsActivity.class));
                ESEventAnalyses.event("Settings_Open");
            }
        });

        // Registered after settingsItem exists, so a notification always finds the row
        // refreshBadge updates.
        addObserver("PROFILE_BADGE_CHANGED", this::onBadgeChanged);

        // Applies the current upgrade state to the settings badge once the row is built.
        refreshBadge();
    }
}
