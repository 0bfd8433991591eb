package com.obvito.lib.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.obvito.lib.activity.ESActivity;
import com.obvito.lib.ui.imagecropper.ESCropImageActivity;

/**
 * Image helpers.
 */
public class ESImageUtils {

    /**
     * Opens the crop screen for an image and saves the cropped part as a JPEG.
     *
     * @param activity    the calling activity; it receives the crop screen's result
     * @param imageUri    the image to crop
     * @param outputPath  where the cropped JPEG is written
     * @param outputX     width of the result; with outputY it also fixes the window's aspect
     *                    ratio. 0 or less leaves both free and the result unscaled.
     * @param outputY     height of the result
     * @param saveCaption caption of the save button, or null for the default
     * @param listener    told whether the cropped image was saved
     */
    public static void cropImage(ESActivity activity, Uri imageUri, String outputPath, int outputX, int outputY, String saveCaption, final CropImageListener listener) {
        Intent intent = new Intent(activity, ESCropImageActivity.class);
        intent.putExtra(ESCropImageActivity.IMAGE_URI, imageUri);
        intent.putExtra(ESCropImageActivity.OUTPUT_PATH, outputPath);
        // The crop screen needs both sizes to scale, so one missing size leaves the crop free.
        if (outputX > 0 && outputY > 0) {
            intent.putExtra(ESCropImageActivity.OUTPUT_X, outputX);
            intent.putExtra(ESCropImageActivity.OUTPUT_Y, outputY);
            intent.putExtra(ESCropImageActivity.SCALE, true);
        }
        if (!TextUtils.isEmpty(saveCaption)) {
            intent.putExtra(ESCropImageActivity.SAVE_BUTTON_CAPTION, saveCaption);
        }
        activity.startActivityForResult(intent, new ESActivity.ActivityResultListener() {
            @Override
            public void onResult(int requestCode, int resultCode, Intent data) {
                if (listener == null) {
                    return;
                }
                if (resultCode == Activity.RESULT_OK) {
                    listener.onSuccess();
                } else {
                    listener.onCancel();
                }
            }
        });
    }

    public interface CropImageListener {
        /**
         * The crop was cancelled, or the cropped image could not be saved.
         */
        void onCancel();

        /**
         * The cropped image was written to the output path.
         */
        void onSuccess();
    }
}
