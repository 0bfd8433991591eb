/*
 * Walks the real start-up flow against a PicServer on the fixed port and captures each screen in
 * order: the launcher, the main activity it starts after permissions are granted, an optional
 * splash, and each of the three tabs. After each step show() lets the main looper run, draws the
 * decor view into a bitmap twice, writes a numbered PNG and prints the texts on screen. The shared
 * screen counter keeps the file names in capture order. The server is stopped in finally, so a
 * failed step does not leave the port held.
 */
package com.obvito.pics;

import static com.obvito.pics.TestPicsApp.findText;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.soloader.SoLoader;
import com.obvito.pics.app.PicsApplication;
import com.obvito.pics.app.StartActivity;
import com.obvito.pics.main.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import static java.util.concurrent.TimeUnit.MILLISECONDS;

import picserver.PicServer;

/**
 * Starts the program as a user would: the server replacement on the port config.yml names, then
 * the launcher StartActivity in the real PicsApplication, the policy, the main screen and its
 * three tabs. Saves target/screens/n-name.png of each screen and prints its texts. Not a test
 * (not run by CI): mvn -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = PicsApplication.class)
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    /**
     * Incremented by each show() call; it becomes the file name's prefix.
     */
    private int screen;

    @Test
    public void start() throws Exception {
        // Set before any app code can load libraries through SoLoader.
        SoLoader.setInTestMode();
        // Port 18080 is the address config.yml names, so the app's unchanged config reaches this
        // server.
        PicServer server = PicServer.start(18080);
        try {
            // Swaps in a Fresco pipeline this host can run before any screen loads images.
            TestFresco.init(RuntimeEnvironment.getApplication());
            StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
            show(start, "start");
            start.findViewById(com.obvito.lib.R.id.tv_ok).performClick();
            String[] asked = shadowOf(start).getLastRequestedPermission().requestedPermissions;
            shadowOf(start.getApplication()).grantPermissions(asked);
            // Agreeing asks for permissions. Granting them all and passing an all-zero result
            // array (0 is PERMISSION_GRANTED) lets the launcher go on to MainActivity, whose
            // intent is read next.
            start.onRequestPermissionsResult(1, asked, new int[asked.length]);
            MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(start).getNextStartedActivity()).setup().get();
            Intent splash = shadowOf(main).getNextStartedActivity();
            // The main activity may start a splash. When it does, the splash's class is looked up
            // by name from the intent's component and built with that intent.
            if (splash != null) {
                show(Robolectric.buildActivity(Class.forName(splash.getComponent().getClassName()).asSubclass(Activity.class), splash).setup().get(), "splash");
            }
            int[] tabs = {com.bstoneinfo.pics.R.string.tab_home, com.bstoneinfo.pics.R.string.tab_category, com.bstoneinfo.pics.R.string.tab_profile};
            for (int tab : tabs) {
                // Each tab is found by its label text and clicked through the label's parent, the
                // tab item.
                View label = findText(main.getWindow().getDecorView(), main.getString(tab));
                ((View) label.getParent()).performClick();
                show(main, "main-" + main.getString(tab));
            }
        } finally {
            server.stop();
        }
    }

    /** Lets the screen load for 3 s, then saves it and prints its visible texts. */
    private void show(Activity activity, String name) throws Exception {
        // Thirty rounds of 100 ms real sleep plus 100 ms of looper time give real-thread loads and
        // main-thread posts about 3 s in all.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, MILLISECONDS);
        }
        View root = activity.getWindow().getDecorView();
        // Width and height are at least 1 because Bitmap.createBitmap rejects zero sizes, which a
        // root that was never laid out would report.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));// starts the images' fade-in, which runs on the (paused) clock
        ShadowLooper.idleMainLooper(500, MILLISECONDS);
        // The second draw, after 500 ms of looper time, captures the images with their fade-in
        // advanced.
        root.draw(new Canvas(bitmap));
        // The name is the counter, a dash, then the name with each non-word character made an
        // underscore: the second screen, "splash", becomes 2-splash.png, and "main-" in a tab's
        // name becomes "main_".
        File file = new File(System.getProperty("build.dir", "target") + "/screens/" + (++screen) + "-" + name.replaceAll("\\W", "_") + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== " + file + " (" + activity.getClass().getSimpleName() + (activity.isFinishing() ? ", finished" : "") + ")");
        printTexts(root);
    }

    private static void printTexts(View view) {
        // A hidden view's whole subtree is skipped, so only what the screen shows is printed.
        if (!view.isShown()) {
            return;
        }
        // Empty texts are left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

}
