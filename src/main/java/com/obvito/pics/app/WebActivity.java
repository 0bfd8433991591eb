/*
 * Starts the web screen from anywhere in the app, packing the URL, ad placement, share image path
 * and share log event into an Intent as string extras.
 */
package com.obvito.pics.app;

import android.content.Intent;

import com.obvito.lib.common.app.ESApplication;
import com.obvito.lib.ui.activity.ESActivity;
import com.obvito.pics.main.MainActivity;

public class WebActivity extends ESActivity {
    /**
     * The receiving screen reads each value back by these keys.
     */
    public final static String EXTRA_URL = "url", EXTRA_AD_PLACEMENT = "ad_placement",
            EXTRA_IMAGE_SHARE_PATH = "image_share_path", EXTRA_SHARE_LOG_EVENT = "share_log_event";

    public static void launch(String url, String adPlacement, String imageSharePath, String shareLogEvent) {
        // Uses the application instance as context because launch is static and has no activity; a
        // null argument is stored as a null extra.
        Intent intent = new Intent(ESApplication.getInstance(), WebActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_AD_PLACEMENT, adPlacement);
        intent.putExtra(EXTRA_IMAGE_SHARE_PATH, imageSharePath);
        intent.putExtra(EXTRA_SHARE_LOG_EVENT, shareLogEvent);
        // Passes MainActivity.class along with the intent; its use is up to ESActivity.start.
        ESActivity.start(intent, MainActivity.class);
    }
}
