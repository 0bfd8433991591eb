/*
 * Runs the crop flow from ESImageUtils.cropImage. It copies a test picture into the host's cache,
 * starts the cropper with a 90 by 160 target, replays the started intent into a real
 * ESCropImageActivity and hands the cropper's result back to the host. Confirming must return
 * RESULT_OK, call onSuccess and write an image of exactly that size. Cancelling must call
 * onCancel.
 */
package com.obvito.lib.ui.imagecropper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.obvito.lib.R;
import com.obvito.lib.activity.ESActivity;
import com.obvito.lib.utils.ESImageUtils;
import com.obvito.pics.TestPicsApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;

/** The wallpaper's own cropper: ESImageUtils.cropImage opens it on a picture and hears whether the crop was saved. */
@RunWith(RobolectricTestRunner.class)
public class ESCropImageActivityTest {

    @Test
    public void cropSavesScaledJpegAndReportsSuccess() throws Exception {
        // A plain ESActivity hosts the crop so its result can be routed back to the listener
        // cropImage was given.
        ESActivity host = Robolectric.buildActivity(ESActivity.class).setup().get();
        File picture = new File(host.getCacheDir(), "p01.png");
        try (InputStream in = new URL(TestPicsApp.server.getBaseUrl() + "/images/p01.png").openStream();
             FileOutputStream out = new FileOutputStream(picture)) {
            // The crop takes a file Uri, so the picture is copied to a local file first.
            in.transferTo(out);
        }
        File output = new File(host.getCacheDir(), "wallpaper");
        String[] outcome = new String[1];
        ESImageUtils.cropImage(host, Uri.fromFile(picture), output.getPath(), 90, 160, "Set", new ESImageUtils.CropImageListener() {
            @Override
            public void onCancel() {
                outcome[0] = "cancel";
            }

            @Override
            public void onSuccess() {
                outcome[0] = "success";
            }
        });
        // cropImage only starts an activity; the test builds the cropper itself from that intent.
        Intent intent = shadowOf(host).getNextStartedActivity();
        ESCropImageActivity crop = Robolectric.buildActivity(ESCropImageActivity.class, intent).setup().get();
        // Lets the cropper finish its posted setup before confirm is tapped.
        ShadowLooper.idleMainLooper();
        crop.findViewById(R.id.bslib_cropimage_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        // The listener is called only when the result is handed back to the host, as Android would
        // do when the cropper finishes.
        shadowOf(host).receiveResult(intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        assertEquals("success", outcome[0]);
        assertTrue(output.length() > 0);
        // inJustDecodeBounds reads the size without decoding pixels; the saved crop must be scaled
        // to the requested 90x160.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(output.getPath(), bounds);
        assertEquals(90, bounds.outWidth);
        assertEquals(160, bounds.outHeight);

        // Cancel reports back as a cancel.
        ESImageUtils.cropImage(host, Uri.fromFile(picture), output.getPath(), 90, 160, null, new ESImageUtils.CropImageListener() {
            @Override
            public void onCancel() {
                outcome[0] = "cancel";
            }

            @Override
            public void onSuccess() {
            }
        });
        // Second crop, with a null title and a listener whose onCancel alone records anything.
        intent = shadowOf(host).getNextStartedActivity();
        crop = Robolectric.buildActivity(ESCropImageActivity.class, intent).setup().get();
        crop.findViewById(R.id.bslib_cropimage_cancel).performClick();
        shadowOf(host).receiveResult(intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        assertEquals("cancel", outcome[0]);
    }
}
