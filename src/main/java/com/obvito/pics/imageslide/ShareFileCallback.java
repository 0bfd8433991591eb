/*
 * Receives the downloaded picture for a share and builds the share content from configuration. It
 * copies the file to a fixed share.jpg in the external cache and starts an ESSocialShare for the
 * chosen platform. The social share is stored on the frame so ShareResponseListener can read its
 * app name, and later shares or destroy can release it.
 */
package com.obvito.pics.imageslide;

import android.widget.Toast;

import app.pic.sync.RecommendUpdater;
import ads.ui.AdViewHelper;

import com.bstoneinfo.pics.R;
import com.obvito.lib.app.ESConfig;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.opensocial.ESSocialShare;
import com.obvito.lib.utils.ESFileUtils;
import com.obvito.pics.data.ImageDownloader;

import java.io.File;

class ShareFileCallback implements ImageDownloader.DownloadCallback {
    final ShareClickListener clickListener;
    final boolean isEmoji;
    final ImageSlideCell cell;
    final ESSocialShare.SocialShareType shareType;

    ShareFileCallback(ShareClickListener clickListener, boolean isEmoji, ESSocialShare.SocialShareType shareType, ImageSlideCell cell) {
        this.clickListener = clickListener;
        this.isEmoji = isEmoji;
        this.shareType = shareType;
        this.cell = cell;
    }

    @Override
    public void onFinished(File file) {
        // A null file means the download produced nothing, so the share stops with only an event.
        if (file == null) {
            ESEventAnalyses.event("SocialShareClick", "Label", "PathEmpty");
            return;
        }
        ESEventAnalyses.event("SocialShareClick", "Label", "FileExist");
        ESSocialShare.SocialShareMedia media = isEmoji ? ESSocialShare.SocialShareMedia.EMOTIC : ESSocialShare.SocialShareMedia.IMAGE;
        ESSocialShare.SocialShareContent content = new ESSocialShare.SocialShareContent(media);
        ESEventAnalyses.event("SocialShareType", "Label", shareType.toString());
        // A platform-specific key, "title" followed by the type's string form (such as "titleQQ"
        // when it prints as QQ), wins over the generic key. The description follows the same rule.
        if (ESConfig.exists("opensocial", "photo_share", "title" + shareType))
            content.title = ESConfig.getString("opensocial", "photo_share", "title" + shareType);
        else
            content.title = ESConfig.getString("opensocial", "photo_share", "title");
        if (ESConfig.exists("opensocial", "photo_share", "description" + shareType))
            content.description = ESConfig.getString("opensocial", "photo_share", "description" + shareType);
        else
            content.description = ESConfig.getString("opensocial", "photo_share", "description");
        File shareFile = new File(clickListener.frame.getContext().getExternalCacheDir() + "/share.jpg");
        // The old share file is deleted first so the copy replaces it, since every share reuses
        // this one path.
        shareFile.delete();
        ESFileUtils.copyFile(file, shareFile);
        content.imagePath = shareFile.getAbsolutePath();
        content.iconPath = AdViewHelper.getLauncherIconPath();
        // The launcher icon file is written from resources if it is missing.
        if (!new File(content.iconPath).exists()) {
            ESFileUtils.saveResDrawableToFile(R.drawable.ic_launcher, content.iconPath);
        }
        content.targetUrl = ESConfig.getString("opensocial", "target_url");
        clickListener.frame.socialShare = new ESSocialShare(clickListener.frame.getActivity(), shareType);
        clickListener.frame.socialShare.setResponseListener(new ShareResponseListener(this));
        // Analytics and the favorite update are sent when the share starts, not when it completes;
        // completion is reported by ShareResponseListener.
        if (clickListener.frame.socialShare.share(content)) {
            RecommendUpdater.instance.sendFavoriteUpdate("share", cell.getItemData());
            clickListener.frame.trackFavoriteAction("share");
            ESEventAnalyses.event("SocialShareStart", "Label", "YES");
        } else {
            Toast.makeText(clickListener.frame.getContext(), R.string.opensocial_share_unstart, Toast.LENGTH_SHORT).show();
            ESEventAnalyses.event("SocialShareStart", "Label", "NO");
        }
    }
}
