/*
 * Runs the app's start and main screens in one JVM, where the notification center,
 * ESApplicationHelper and ESConfig outlive each test. Each test therefore begins with cleared
 * default preferences. restoreConfig destroys every MainActivity built through main(), so its
 * notification observers stop, and then puts back the config values the tests change in memory.
 * started() and dialogOf() read only what a given activity launched or shows, so other activities'
 * leftovers stay out of the assertions. The tests drive the UI through clicks and notifications
 * and run the main looper so posted work finishes before each check.
 */
package com.obvito.pics.app;

import static com.obvito.pics.TestPicsApp.findText;
import static com.obvito.pics.TestPicsApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bstoneinfo.pics.R;
import com.obvito.lib.activity.ESWebActivity;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.app.ESConfig;
import com.obvito.lib.app.ESNotification;
import com.obvito.lib.ui.frame.ESTabFrame;
import com.obvito.pics.TestPicsApp;
import com.obvito.pics.main.MainActivity;
import com.obvito.pics.main.PrivacyPolicyDetailActivity;
import com.obvito.pics.main.SplashActivity;
import com.obvito.pics.main.UserAgreementActivity;
import com.obvito.pics.profile.ProfileFolderFrame;
import com.obvito.pics.recommend.home.RecommendHomeFrame;
import com.obvito.pics.settings.FeedbackActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import app.category.CategoryFrame;

/** The program's start: launcher, policy, splash, main screen and its tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    // ESApplicationHelper keeps the first test's application (and ESConfig its config) for the
    // whole JVM, so each test starts from a fresh install's preferences and config values.
    @Before
    public void freshInstall() {
        // commit() writes synchronously, so the cleared state is in place before the test builds
        // any activity.
        ESApplicationHelper.getInstance().getDefaultPreferences().edit().clear().commit();
    }

    @After
    public void restoreConfig() {
        for (ActivityController<MainActivity> main : mains) {
            // Each controller goes through pause, stop and destroy in lifecycle order.
            main.pause().stop().destroy();// its observers of the (static) notification center go
        }
        // Values the tests change are set back to what the other tests rely on: a non-strict
        // policy, a 300 s splash interval, no native fallback placement and no upgrade section.
        ESConfig.<Object>getMap("app", "policy").put("strictMode", false);
        ESConfig.<Object>getMap("ads", "splash").put("showMinIntevalSecond", 300);
        ESConfig.<Object>getMap("ads", "splash").put("native_placement_name", "");
        ESConfig.getMap().remove("upgrade");
    }

    private static String started(Activity from) {
        // Returns the started activity's class name. For an intent without a component it returns
        // the data URI instead (the market link in the upgrade test), and null if nothing was
        // started. Each call consumes one started intent.
        Intent next = shadowOf(from).getNextStartedActivity();
        return next == null ? null : next.getComponent() == null ? next.getDataString() : next.getComponent().getClassName();
    }

    /**
     * Every MainActivity built by a test, kept so restoreConfig can destroy them.
     */
    private final List<ActivityController<MainActivity>> mains = new ArrayList<>();

    private MainActivity main(Intent intent) {
        mains.add(Robolectric.buildActivity(MainActivity.class, intent).setup());
        // Runs the work that setup posted to the main looper before the activity is handed back.
        ShadowLooper.idleMainLooper();
        return mains.get(mains.size() - 1).get();
    }

    /** The showing dialog of this activity (other tests' activities may still observe notifications). */
    private static AlertDialog dialogOf(Activity activity) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            Context context = dialog.getContext();
            // Unwraps the dialog's ContextWrapper chain until it reaches the activity, so a dialog
            // built on a wrapped context still matches. Only a showing dialog is returned.
            while (context != activity && context instanceof ContextWrapper) {
                context = ((ContextWrapper) context).getBaseContext();
            }
            if (dialog.isShowing() && context == activity) {
                return (AlertDialog) dialog;
            }
        }
        return null;
    }

    @Test
    public void firstStartShowsPolicyThenAgreeOpensMain() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        View policy = activity.findViewById(com.obvito.lib.R.id.policy_layout);
        // On a first start the policy panel is visible.
        assertEquals(View.VISIBLE, policy.getVisibility());
        activity.findViewById(com.obvito.lib.R.id.tv_ok).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Agreeing asks for three permissions at once.
        assertEquals(3, asked.requestedPermissions.length);
        // Only the first is granted (0) and the other two are denied (-1). The activity is still
        // expected to start MainActivity and finish.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{0, -1, -1});
        assertEquals(MainActivity.class.getName(), started(activity));
        assertTrue(activity.isFinishing());

        // A later start skips the panel and, having asked today, the explanation too.
        StartActivity again = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(View.GONE, again.findViewById(com.obvito.lib.R.id.policy_layout).getVisibility());
        assertEquals(MainActivity.class.getName(), started(again));
    }

    @Test
    public void closeOrDisagreeEndsTheAppAndThePanelShowsAgain() {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        // In the default non-strict mode the disagree button is hidden, and the close icon is
        // offered instead.
        assertEquals(View.GONE, activity.findViewById(com.obvito.lib.R.id.tv_disagree).getVisibility());
        activity.findViewById(com.obvito.lib.R.id.iv_close).performClick();
        assertTrue(activity.isFinishing());
        // null here means closing started no activity.
        assertNull(started(activity));

        // Strict mode hides the close icon and shows the disagree button, and the panel shows
        // again after the earlier close.
        ESConfig.<Object>getMap("app", "policy").put("strictMode", true);
        StartActivity strict = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertEquals(View.VISIBLE, strict.findViewById(com.obvito.lib.R.id.policy_layout).getVisibility());
        assertEquals(View.GONE, strict.findViewById(com.obvito.lib.R.id.iv_close).getVisibility());
        strict.findViewById(com.obvito.lib.R.id.tv_disagree).performClick();
        assertTrue(strict.isFinishing());
        assertNull(started(strict));
    }

    @Test
    public void policyLinksOpenTheAgreementPagesOfTheConfiguredServer() throws Exception {
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        TextView descr = activity.findViewById(com.obvito.lib.R.id.tv_descr);
        ClickableSpan[] links = ((Spanned) descr.getText()).getSpans(0, descr.length(), ClickableSpan.class);
        String[] names = {"user_agreement", "privacy_policy"};
        // The description carries two clickable spans, expected in this order: the user agreement,
        // then the privacy policy.
        assertEquals(2, links.length);
        for (int i = 0; i < 2; i++) {
            links[i].onClick(descr);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(UserAgreementActivity.class.getName(), intent.getComponent().getClassName());
            assertEquals(names[i], intent.getStringExtra("name"));
            UserAgreementActivity page = Robolectric.buildActivity(UserAgreementActivity.class, intent).setup().get();
            String url = shadowOf((WebView) page.findViewById(com.obvito.lib.R.id.webView)).getLastLoadedUrl();
            // Each page is expected to load <base>/app/pics/<name>.html; for example,
            // user_agreement loads the base URL plus /app/pics/user_agreement.html.
            assertEquals(TestPicsApp.server.getBaseUrl() + "/app/pics/" + names[i] + ".html", url);
            try (InputStream in = new URL(url).openStream()) {
                // The page is fetched over HTTP and must contain the intent's title. The \A
                // delimiter makes next() return the whole stream as one string.
                assertTrue(new Scanner(in, "UTF-8").useDelimiter("\\A").next().contains(intent.getStringExtra("title")));
            }
        }
    }

    /** "Learn more" in a later start's permission explanation opens the privacy page; its "Continue" agrees and asks. */
    @Test
    public void learnMoreThenContinueStoresAgreementAndAsksThePermission() {
        // With the policy unconfirmed and the rationale flag set for the phone permission, the
        // start is expected to show its permission explanation, taken below as the latest dialog.
        ESApplicationHelper.getInstance().getDefaultPreferences().edit().putBoolean("PrivacyPolicyConfirmed", false).commit();
        String phone = android.Manifest.permission.READ_PHONE_STATE;
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(phone, true);
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_more).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        UserAgreementActivity page = Robolectric.buildActivity(UserAgreementActivity.class, intent).setup().get();
        page.findViewById(R.id.button_continue).performClick();
        assertTrue(page.isFinishing());
        // The test hands the page's result code back to the start activity itself, with the
        // request's intent.
        shadowOf(activity).receiveResult(intent, shadowOf(page).getResultCode(), null);
        assertTrue(ESApplicationHelper.getInstance().getDefaultPreferences().getBoolean("PrivacyPolicyConfirmed", false));
        // The first permission asked for afterwards is the phone-state one.
        assertEquals(phone, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void policyDetailAndWebScreensRunWithTheirExtras() throws Exception {
        PrivacyPolicyDetailActivity detail = Robolectric.buildActivity(PrivacyPolicyDetailActivity.class).setup().get();
        String asset = shadowOf((WebView) detail.findViewById(R.id.webView)).getLastLoadedUrl();
        // The detail page loads its bundled asset; the assertion message shows the actual URL on
        // failure.
        assertTrue(asset, asset.endsWith("android_asset/privacy_policy.html"));
        assertNotNull(detail.getAssets().open("privacy_policy.html"));
        detail.findViewById(R.id.button_continue).performClick();
        // Continue finishes the detail page with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertTrue(detail.isFinishing());

        String url = TestPicsApp.server.getBaseUrl() + "/pages/app.html";
        Intent intent = new Intent().putExtra("title", "Pics").putExtra("url", url);
        ESWebActivity web = Robolectric.buildActivity(ESWebActivity.class, intent).setup().get();
        // The web screen loads the url extra as given.
        assertEquals(url, shadowOf((WebView) web.findViewById(com.obvito.lib.appbase.R.id.webView)).getLastLoadedUrl());
        // The title extra is expected as a visible text.
        assertNotNull(findText(web.getWindow().getDecorView(), "Pics"));
    }

    @Test
    public void splashOnStartClosesWithoutAdAndOnForegroundAfterItsInterval() throws Exception {
        MainActivity main = main(null);
        Intent splash = shadowOf(main).getNextStartedActivity();
        // A plain start of MainActivity launches the splash.
        assertEquals(SplashActivity.class.getName(), splash.getComponent().getClassName());
        SplashActivity shown = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        // With no ad available, the splash is expected to finish by itself; waitFor polls for up
        // to 30 s.
        waitFor(shown::isFinishing);
        assertTrue("no ad and no native fallback: the splash closes", shown.isFinishing());
        ESConfig.<Object>getMap("ads", "splash").put("native_placement_name", "native_main");
        // A second splash is built from the same intent, so only the native fallback setting
        // differs.
        SplashActivity fallback = Robolectric.buildActivity(SplashActivity.class, splash).setup().get();
        waitFor(fallback::isFinishing);
        assertTrue("the native fallback reports no ad either: the splash closes", fallback.isFinishing());

        Intent noSplash = new Intent(main, MainActivity.class).putExtra("EXTRA_NO_SPLASH", true);
        MainActivity quiet = main(noSplash);
        // With EXTRA_NO_SPLASH set to true, this main activity starts nothing.
        assertNull(started(quiet));

        // Back in the foreground within showMinIntevalSecond (300) of the last splash: none.
        ESApplicationHelper.defaultNotificationCenter.notifyOnMainThread(ESNotification.APP_ENTER_FOREGROUND);
        ShadowLooper.idleMainLooper();
        assertNull(started(main));
        // With a zero interval, any time since the last splash is enough, so the next foreground
        // event starts one.
        ESConfig.<Object>getMap("ads", "splash").put("showMinIntevalSecond", 0);
        ESApplicationHelper.defaultNotificationCenter.notifyOnMainThread(ESNotification.APP_ENTER_FOREGROUND);
        ShadowLooper.idleMainLooper();
        assertEquals(SplashActivity.class.getName(), started(main));
    }

    @Test
    public void upgradeSectionOfTheRemoteConfigPromptsOnceIn20Hours() throws Exception {
        MainActivity main = main(null);
        // The starting config has no upgrade section, so no dialog shows yet.
        assertNull(dialogOf(main));
        String config = new String(Files.readAllBytes(Paths.get("src/main/assets/config.yml")), StandardCharsets.UTF_8)
                .replace("http://127.0.0.1:18080", TestPicsApp.server.getBaseUrl())
                .replaceFirst("\\{", "{\"upgrade\": {\"method\": \"store\", \"alert\": \"You have [CurrentVersion]. Update now?\"},");
        TestPicsApp.server.setRemoteConfig(config);
        ESApplicationHelper.defaultNotificationCenter.notifyOnMainThread(ESNotification.APP_ENTER_FOREGROUND);
        waitFor(() -> dialogOf(main) != null);
        AlertDialog alert = dialogOf(main);
        String version = main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName;
        // The placeholder is expected to become the package's versionName; for example, 1.2 gives
        // "You have 1.2. Update now?".
        assertEquals("You have " + version + ". Update now?", ((TextView) alert.findViewById(android.R.id.message)).getText().toString());
        shadowOf(main).clearNextStartedActivities();
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("market://details?id=" + main.getPackageName(), started(main));

        // The config-changed event runs the check again right after a prompt, and the test expects
        // no second dialog.
        ESApplicationHelper.defaultNotificationCenter.notifyOnMainThread(ESNotification.APP_CONFIG_CHANGED, null);
        ShadowLooper.idleMainLooper();
        assertNull("the 20-hour quiet period", dialogOf(main));
    }

    @Test
    public void rateAlertShowsOnceAfterTheConfiguredNumberOfStarts() {
        ESApplicationHelper.getInstance().getDefaultPreferences().edit().putLong("AppStartTimes", 24).commit();
        // With 24 stored starts no rate alert appears. With 25 it does, and its feedback button is
        // clicked below.
        assertNull(main(null).findViewById(R.id.btn_five_stars));
        ESApplicationHelper.getInstance().getDefaultPreferences().edit().putLong("AppStartTimes", 25).commit();
        MainActivity main = main(null);
        main.findViewById(R.id.btn_feed_back).performClick();
        ShadowLooper.idleMainLooper();
        // The alert's feedback button opens FeedbackActivity and closes the alert.
        assertEquals(FeedbackActivity.class.getName(), started(main));
        assertNull(main.findViewById(R.id.btn_five_stars));
        // A further start does not bring the alert back.
        assertNull("shown once", main(null).findViewById(R.id.btn_five_stars));
    }

    @Test
    public void backShowsTheExitMenuWhoseFirstItemExits() {
        MainActivity main = main(null);
        main.onBackPressed();
        ListView items = dialogOf(main).getListView();
        int[] names = {R.string.exit_menuitem_finish, R.string.exit_menuitem_rate, R.string.exit_menuitem_share,
                R.string.exit_menuitem_userrewards_for_adfree, R.string.exit_menuitem_cancel};
        // Back opens a list dialog of five items, compared in order with the strings of these
        // resource IDs.
        assertEquals(names.length, items.getAdapter().getCount());
        for (int i = 0; i < names.length; i++) {
            assertEquals(main.getString(names[i]), items.getAdapter().getItem(i));
        }
        assertFalse(main.isFinishing());
        // Item 0, the finish entry, finishes the activity.
        shadowOf(items).performItemClick(0);
        assertTrue(main.isFinishing());
    }

    @Test
    public void mainShowsThreeTabsThatOpen() {
        MainActivity main = main(null);
        // The tab frame is the main frame's first child panel, and Home is selected at start.
        ESTabFrame tabs = (ESTabFrame) main.getMainFrame().getChildPanels().get(0);
        assertTrue(tabs.getSelectedFrame() instanceof RecommendHomeFrame);
        Class<?>[] frames = {CategoryFrame.class, ProfileFolderFrame.class, RecommendHomeFrame.class};
        // Tabs are clicked as Category, Profile, then Home, so each click changes the selection,
        // including the return to the first tab.
        int[] titles = {R.string.tab_category, R.string.tab_profile, R.string.tab_home};
        for (int i = 0; i < 3; i++) {
            ((View) findText(main.getWindow().getDecorView(), main.getString(titles[i])).getParent()).performClick();
            // Runs the posted tab switch before the selected frame and the visibility of its root
            // view are checked.
            ShadowLooper.idleMainLooper();
            assertEquals(frames[i], tabs.getSelectedFrame().getClass());
            assertTrue(tabs.getSelectedFrame().getRootView().isShown());
        }
    }
}
