/*
 * Base for share objects, with a helper that sends several images to one named app activity in a
 * single ACTION_SEND_MULTIPLE intent. Subclasses override share, and a missing target app is
 * reported as ERROR_APP_NOT_INSTALLED through notifyFail.
 */
package com.obvito.lib.opensocial;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import com.obvito.lib.activity.ESActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public abstract class SocialShareObject extends SocialObject {
    /**
     * The default returns false, meaning nothing was shared.
     */
    public boolean share(ESSocialShare.SocialShareContent shareContent) {
        //子类覆盖
        return false;
    }

    protected SocialShareObject(ESActivity activity) {
        super(activity);
    }

    protected void sendMultipleImages(int appNameResId, String packageName, String clsName, Intent intent, List<String> imagePaths) {
        ComponentName comp = new ComponentName(packageName, clsName);
        intent.setComponent(comp);
        intent.setAction(Intent.ACTION_SEND_MULTIPLE);
        intent.setType("image/*");
        ArrayList<Uri> imageUris = new ArrayList<>();
        // From Android 7.0, file URIs may not be passed to other apps, so paths become content
        // URIs from the packageName.fileprovider FileProvider; earlier versions use plain file
        // URIs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // setFlags replaces any flags already set on the caller's intent, leaving only the
            // read-permission grant.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            for (String imagePath : imagePaths) {
                File file = new File(imagePath);
                Uri imageUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
                imageUris.add(imageUri);
            }
        } else {
            for (String imagePath : imagePaths) {
                File file = new File(imagePath);
                imageUris.add(Uri.fromFile(file));
            }
        }
        // The URIs keep the order of imagePaths.
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, imageUris);

        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            notifyFail(ESSocialAction.ERROR_APP_NOT_INSTALLED);
        }
    }
}
