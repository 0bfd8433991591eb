package com.obvito.pics;

import android.content.Context;

import com.facebook.soloader.SoLoader;
import com.obvito.pics.app.PicsApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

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
}
