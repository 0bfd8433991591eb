/*
 * Does process-wide setup once the application is created. Two notification observers share
 * lastBackgroundTime: the background observer writes it and the foreground observer reads it to
 * tag EnterForeground events with how long the app was away. ESApplicationHelper is then
 * initialized with the channel, config files, a JSON config parser and upgrade hooks. After that
 * come the analytics adapters, Fresco, accounts and push. Last, the app's data sources and
 * managers are prepared in a fixed order on the calling thread.
 */
package com.obvito.pics.app;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.multidex.MultiDex;

import ads.ui.AdViewHelper;
import ads.ui.FlurryEventAdapter;
import ads.ui.UmengEventAdapter;
import app.account.AccountSyncHelper;
import app.pic.sync.FavoriteDataSource;
import app.pic.sync.FolderSyncManager;
import app.pic.sync.FollowDataSource;
import app.pic.sync.RecommendUpdater;
import app.pic.sync.ServerRequest;
import app.rewards.RewardsManager;

import com.obvito.lib.account.ESAccountManager;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.app.ESNotificationCenter;
import com.obvito.lib.common.connection.ESConnectionPool;
import com.obvito.lib.push.ESPushManager;
import com.obvito.lib.utils.ESFileUtils;
import com.obvito.lib.utils.ESJSONUtils;
import com.obvito.lib.utils.ESUtils;
import com.obvito.pics.data.ReportDatabase;
import com.obvito.pics.favorite.FavoriteDatabase;
import com.obvito.pics.main.MarketRateAlertManager;
import com.obvito.pics.search.HotWords;
import com.obvito.pics.search.SearchHistoryDb;
import com.obvito.pics.search.ThumbDbHelper;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;

import org.json.JSONObject;

import java.io.File;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

public class PicsApplication extends Application {
    static {
        // Runs once, when the class is loaded, before onCreate.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Shared static pool created with a size of 10.
     */
    public static final ESConnectionPool connectionPool = new ESConnectionPool(10);

    /**
     * -1 means the app has not gone to the background in this process yet.
     */
    private long lastBackgroundTime = -1;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        ESNotificationCenter notificationCenter = ESApplicationHelper.defaultNotificationCenter;
        notificationCenter.addObserver(this, "obvito.lib.common.APP_ENTER_FOREGROUND", new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                Map<String, String> adParams = AdViewHelper.getGenderParams();
                // A time of zero or below is treated as a cold start.
                if (lastBackgroundTime <= 0) {
                    adParams.put("Inteval", "ColdStart");
                } else {
                    // Example: background at 100000 ms and foreground at 145000 ms gives 45000,
                    // which fails < 30000 and passes < 120000, so the tag is "30s-2m".
                    long interval = System.currentTimeMillis() - lastBackgroundTime;
                    if (interval < 30 * 1000) {
                        adParams.put("Inteval", "<30s");
                    } else if (interval < 120 * 1000) {
                        adParams.put("Inteval", "30s-2m");
                    } else {
                        adParams.put("Inteval", ">2m");
                    }
                }
                ESEventAnalyses.event("EnterForeground", adParams);
            }
        });
        notificationCenter.addObserver(this, "obvito.lib.common.APP_ENTER_BACKGROUND", new Observer() {
            @Override
            public void update(Observable observable, Object o) {
                // Wall-clock time, so the interval above can be off if the device clock changes.
                lastBackgroundTime = System.currentTimeMillis();
            }
        });
        ESApplicationHelper.Options options = new ESApplicationHelper.Options();
        options.setChannelName(getChannelName());
        // Two asset config names are passed, a release one and a debug one.
        options.setAssetConfigName("config.yml", "config_debug.yml");
        options.setConfigParser(configString -> {
            try {
                // Config text is parsed as a JSON object into a map; any failure raises a debug
                // assertion and returns null.
                return ESJSONUtils.jsonToMap(new JSONObject(configString));
            } catch (Throwable e) {
                ESUtils.debugAssert("loadCountries config string failed: " + e.toString());
                return null;
            }
        });
        options.setAppUpgradeCallback(new ESApplicationHelper.AppUpgradeCallback() {
            @Override
            public void afterAppUpgrade() {
                // Once an upgrade is seen, this observer runs the cleanup set each time the app
                // goes to the background for the rest of the process. The owner passed here is the
                // callback object, not the application.
                ESApplicationHelper.defaultNotificationCenter.addObserver(
                        this, "obvito.lib.common.APP_ENTER_BACKGROUND", new Observer() {
                            @Override
                            public void update(Observable observable, Object o) {
                                new SearchHistoryDb().cleanOldRecords();
                                new FavoriteDatabase().cleanupFavoritesAsync();
                                new ReportDatabase().clearOldReports();
                                new ThumbDbHelper().scheduleCleanup();
                                clearSessionState();
                            }
                        });
            }

            @Override
            public void appUpgradeOnSubThread(int oldVersion) {
                // The checks are separate ifs, not else-if, so an old version below 28 runs all
                // three blocks in the order 66, 71, 28. For example, oldVersion 70 runs only the
                // SearchHistoryDb block.
                if (oldVersion < 66) {
                    new FavoriteDatabase(8);
                    FavoriteDataSource.migrateFavoriteSyncVersion();
                }
                if (oldVersion < 71) {
                    new SearchHistoryDb(6);
                }
                if (oldVersion < 28) {
                    // Removes the "category" database, the cache and the files/category directory.
                    deleteDatabase("category");
                    ESFileUtils.clearCache();
                    ESFileUtils.removeDirectory(new File(getFilesDir().getAbsolutePath() + "/category"), true);
                }
            }
        });
        ESApplicationHelper.initialize(this, options);

        ESEventAnalyses.addAdapter(new UmengEventAdapter());
        ESEventAnalyses.addAdapter(new FlurryEventAdapter());

        // Image pipeline HTTP connection timeout is set to 5000 ms.
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).setHttpConnectionTimeout(5000).build());

        // The sign and verify endpoints are looked up through ServerRequest.
        ESAccountManager.init(ServerRequest.getServerApi("account.sign"),
                ServerRequest.getServerApi("account.verify"));
        ESPushManager.getInstance().init(this);

        // Runs after ESApplicationHelper, analytics, accounts and push are set up.
        FavoriteDataSource.prepare();
        FollowDataSource.prepare();
        RecommendUpdater.prepare();
        FolderSyncManager.init();
        AccountSyncHelper.warmUp();
        RewardsManager.init();
        HotWords.warmUp();
        MarketRateAlertManager.init();
    }

    private void clearSessionState() {
    }

    /**
     * Reads the UMENG_CHANNEL meta-data value from the app's own manifest entry.
     */
    private String getChannelName() {
        try {
            PackageManager packageManager = getPackageManager();
            ApplicationInfo app = packageManager.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            return app.metaData.getString("UMENG_CHANNEL");
        } catch (PackageManager.NameNotFoundException e) {
            // Reached only if the package lookup fails.
            return "Unknown";
        }
    }
}
