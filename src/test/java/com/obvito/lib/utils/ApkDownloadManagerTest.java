/*
 * Drives the upgrade offer end to end against the test server. serveUpgradeUrl rewrites the
 * bundled config to point at the running server, adds an upgrade.url when given one, publishes it
 * as the remote config and fires the foreground notification so the app fetches it again.
 * tapVersionCell opens Settings and clicks the version row, and each test then waits on the row's
 * text as the download finishes or fails. setUp rebinds the base library to this test's
 * Application first, and the After step serves a config without upgrade.url.
 */
package com.obvito.lib.utils;

import static com.obvito.pics.TestPicsApp.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.widget.TextView;

import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.app.ESConfig;
import com.obvito.lib.app.ESNotification;
import com.obvito.pics.TestPicsApp;
import com.obvito.pics.settings.SettingsActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import static com.obvito.pics.TestPicsApp.findText;

/**
 * The Settings version cell offers the upgrade once the remote config names upgrade.url; a
 * tap downloads the APK from the server (ESApkDownloader, ApkDownloadManager) and asks the
 * installer to open it through the FileProvider.
 */
@RunWith(RobolectricTestRunner.class)
public class ApkDownloadManagerTest {

    /** Serves the test config with upgrade.url = url (null: none) and lets the app fetch it on foreground. */
    static void serveUpgradeUrl(String url) throws Exception {
        String base = TestPicsApp.server.getBaseUrl();
        // The bundled config is parsed as JSON after its fixed local address is swapped for the
        // running server's base URL, so every URL in it reaches this test's server.
        JSONObject config = new JSONObject(new String(Files.readAllBytes(Paths.get("src/main/assets/config.yml")),
                StandardCharsets.UTF_8).replace("http://127.0.0.1:18080", base));
        if (url != null) {
            // The stored URL is absolute: for url "/download/app.apk" it becomes the base URL
            // followed by "/download/app.apk".
            config.put("upgrade", new JSONObject().put("url", base + url));
        }
        TestPicsApp.server.setRemoteConfig(config.toString());
        ESApplicationHelper.defaultNotificationCenter.notifyOnMainThread(ESNotification.APP_ENTER_FOREGROUND);
        // Waits until the app has applied the fetched config: for a non-null url that means
        // upgrade.url is present, and for null that it is absent, so removal is awaited as well.
        waitFor(() -> ESConfig.exists("upgrade.url") == (url != null));
        assertEquals(url != null, ESConfig.exists("upgrade.url"));
    }

    @Before
    public void setUp() throws Exception {
        // Has to run before the test touches the base library, whose statics otherwise still refer
        // to an earlier test's Application and folders.
        TestPicsApp.useThisTestsApp();
    }

    @After
    public void noUpgrade() throws Exception {
        // Serves a config with no upgrade section, so a following test does not start with the
        // offer already in place.
        serveUpgradeUrl(null);
    }

    /** Opens Settings and taps the version cell, which must offer the new version. */
    static TextView tapVersionCell() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TextView version = findText(settings.getWindow().getDecorView(), "New version available");
        assertNotNull(version);
        // The test expects the offered version to be drawn in red.
        assertEquals(Color.RED, version.getCurrentTextColor());
        ((android.view.View) version.getParent()).performClick();
        // The click goes to the text's parent row, and the label is expected to switch to the
        // downloading state at once, before any bytes arrive.
        assertEquals("Downloading…", version.getText().toString());
        return version;
    }

    @Test
    public void versionCellDownloadsAndInstalls() throws Exception {
        serveUpgradeUrl("/download/app.apk");
        String url = ESConfig.getString("upgrade", "url");
        // The download's file is the disk path ESFileUtils derives from the URL, plus ".apk".
        // Deleting it first makes the later exists() check prove that this run wrote it.
        File apk = new File(ESFileUtils.getDiskPath(url) + ".apk");
        apk.delete();
        // Drops activities started earlier, so getNextStartedActivity below returns the installer
        // intent.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

        TextView version = tapVersionCell();
        // Waits for both the file and the finished label, since either may come first.
        waitFor(() -> apk.exists() && version.getText().toString().startsWith("Downloaded"));
        assertEquals("Downloaded, tap to install", version.getText().toString());
        // The served APK is expected to be exactly 64 KiB, so a partial write fails here.
        assertEquals(64 * 1024, apk.length());

        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.bstoneinfo.pics.fileprovider", install.getData().getAuthority());
        // The installer receives a content URI from the FileProvider rather than a file path,
        // together with read permission on it.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void failedDownloadCanBeTriedAgain() throws Exception {
        // The test expects a download from this path to fail.
        serveUpgradeUrl("/download/missing.apk");
        TextView version = tapVersionCell();
        waitFor(() -> version.getText().toString().equals("Download failed"));
        assertEquals("Download failed", version.getText().toString());

        // A second tap starts a new download, which fails again, rather than waiting on the old one.
        ((android.view.View) version.getParent()).performClick();
        waitFor(() -> version.getText().toString().equals("Download failed"));
        assertEquals("Download failed", version.getText().toString());
    }
}
