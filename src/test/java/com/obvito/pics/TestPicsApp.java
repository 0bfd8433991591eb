package com.obvito.pics;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.bstoneinfo.pics.wxapi.WXEntryActivity;
import com.facebook.soloader.SoLoader;
import com.obvito.lib.app.ESConfig;
import com.obvito.pics.app.PicsApplication;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import picserver.PicServer;

/**
 * The tests' host: the real PicsApplication, with the picture server replacement started on a free
 * port and the app's config pointed at it. The config is handed over the way the app takes a
 * remote config: as its cached remote body (files/config), which the server also serves.
 */
public class TestPicsApp extends PicsApplication {
    public static PicServer server;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Robolectric leaves nativeLibraryDir null; SoLoader's own answer for a host without an APK.
        SoLoader.setInTestMode();
        try {
            if (server == null) {
                server = PicServer.start(0);
            }
            String config = new String(Files.readAllBytes(Paths.get("src/main/assets/config.yml")), StandardCharsets.UTF_8)
                    .replace("http://127.0.0.1:18080", server.getBaseUrl());
            server.setRemoteConfig(config);
            try (FileOutputStream out = new FileOutputStream(new File(getFilesDir(), "config"))) {
                out.write(config.getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * For a class with several tests, which share one JVM: points the base library at this test's
     * Application, as a fresh process would. ESApplicationHelper keeps the JVM's first Application
     * (initialize() takes effect once per process), ESFileUtils memoizes its folders from it,
     * FileProvider caches its roots and ESConfig its config, while each test has its own app and
     * data directories.
     */
    public static void useThisTestsApp() throws Exception {
        Object[][] fields = {{"com.obvito.lib.app.ESApplicationHelper", "application", RuntimeEnvironment.getApplication()},
                {"com.obvito.lib.utils.ESFileUtils", "fileFolder", null}, {"com.obvito.lib.utils.ESFileUtils", "cachedFolder", null}};
        for (Object[] field : fields) {
            Field f = Class.forName((String) field[0]).getDeclaredField((String) field[1]);
            f.setAccessible(true);
            f.set(null, field[2]);
        }
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // The config as this test's app holds it (TestPicsApp wrote its cached remote body).
        Field config = ESConfig.class.getDeclaredField("instance");
        config.setAccessible(true);
        ((ESConfig) config.get(null)).loadConfigFile();
    }

    /** Installs an app on the test phone; WeChat's SDK also checks its client's signature. */
    public static void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        if ("com.tencent.mm".equals(packageName)) {
            try {
                Field f = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
                f.setAccessible(true);
                info.signatures = new Signature[]{new Signature((String) f.get(null))};
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        }
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** WeChat's answer to the app's request: resp, sent the way WeChat sends it, to the app's wxapi.WXEntryActivity. */
    public static void replyAsWeChat(Intent request, BaseResp resp) {
        Application app = RuntimeEnvironment.getApplication();
        Bundle bundle = new Bundle();
        resp.toBundle(bundle);
        bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app.getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        args.content = "weixin://sendresp?appid=" + request.getStringExtra("_mmessage_appPackage");
        args.bundle = bundle;
        MMessageActV2.send(app, args);
        Robolectric.buildActivity(WXEntryActivity.class, Shadows.shadowOf(app).getNextStartedActivity()).setup();
    }

    /** The first TextView under root (or root) showing exactly text, or null. */
    public static TextView findText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) root).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first view under root (or root) of the given class, or null. */
    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first shown view under root (or root) with this id, or null. */
    public static View findShown(View root, int id) {
        if (root.getId() == id && root.isShown()) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = findShown(((ViewGroup) root).getChildAt(i), id);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Lays root out on a 1080x1920 screen, as a test window is not drawn by itself. */
    public static View laidOut(View root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        return root;
    }

    /** Waits up to 30 s for cond, running the main looper's due tasks between looks; fails if it never holds. */
    public static void waitFor(BooleanSupplier cond) {
        boolean met = cond.getAsBoolean();
        for (int i = 0; i < 300 && !met; i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            ShadowLooper.idleMainLooper();
            met = cond.getAsBoolean();
        }
        Assert.assertTrue(met);
    }
}
