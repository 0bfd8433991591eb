package com.obvito.lib.utils;

import android.app.Activity;
import android.app.WallpaperManager;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;

/**
 * Sets the wallpaper through the system's own crop-and-set screen.
 */
public class SetWallpaper {

    /**
     * Hands the image to the system wallpaper screen, which lets the user crop it and sets it.
     *
     * @param activity  the calling activity
     * @param file      the image file; it must lie in a path the FileProvider shares
     * @param authority the FileProvider authority that shares the file
     * @return true if the system screen was started; false if the device has none, so the caller
     * can fall back to its own cropper
     */
    public static boolean setWallpaper(Activity activity, File file, String authority) {
        try {
            Uri uri = FileProvider.getUriForFile(activity, authority, file);
            Intent intent = WallpaperManager.getInstance(activity).getCropAndSetWallpaperIntent(uri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            // IllegalArgumentException: no wallpaper screen handles the image or the file is not
            // shared; ActivityNotFoundException: the screen cannot be started.
            return false;
        }
    }
}
