package com.obvito.pics.recommend;

import static com.obvito.pics.TestPicsApp.find;
import static com.obvito.pics.TestPicsApp.waitFor;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bstoneinfo.pics.R;
import com.obvito.lib.ad.ESAdManager;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.app.ESConfig;
import com.obvito.pics.TestPicsApp;
import com.obvito.pics.main.MainActivity;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

/** Shared steps of the Home and Category tests: start the main screen, wait, read the server, report. */
public class HomeTestSupport {
    public static MainActivity startMain() {
        return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("EXTRA_NO_SPLASH", true)).setup().get();
    }

    /**
     * The ad set-up StartActivity.initAds makes on every launch, which the screens started after it
     * expect. (StartActivity itself cannot run here: the Umeng SDK it starts fails bytecode
     * verification under Robolectric.)
     */
    public static void initAdsAsStartActivity() {
        ESAdManager.Options options = new ESAdManager.Options();
        options.setConfigCallback(() -> ESConfig.getMap("ads"));
        ESAdManager.getInstance().init(ESApplicationHelper.getApplication(), options);
    }

    /** Idles the main looper until cond holds, for at most 10 seconds. */
    /** A GET from the server replacement, path relative to its base URL. */
    public static JSONObject serverGet(String path) throws Exception {
        try (InputStream in = new URL(TestPicsApp.server.getBaseUrl() + path).openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The tv_caption texts of the list's bound rows (keyword cards, category rows). */
    public static List<String> captions(ViewGroup list) {
        List<String> captions = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView caption = list.getChildAt(i).findViewById(R.id.tv_caption);
            if (caption != null) captions.add(caption.getText().toString());
        }
        return captions;
    }

    /** Taps a "more" icon, its report item, the first reason and confirm; waits for the server to get a report. */
    public static void reportThrough(View moreIcon) throws InterruptedException {
        int before = TestPicsApp.server.getReports().size();
        moreIcon.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        Shadows.shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((RadioButton) dialog.findViewById(R.id.radio1)).setChecked(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> TestPicsApp.server.getReports().size() > before);
        ShadowLooper.idleMainLooper();
    }
}
