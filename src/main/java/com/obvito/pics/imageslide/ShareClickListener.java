package com.obvito.pics.imageslide;

import android.view.View;

import ads.ui.AdViewHelper;

import com.bstoneinfo.pics.R;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.opensocial.ESSocialShare;
import com.obvito.pics.data.ImageDownloader;
import com.obvito.pics.data.NativeAdPicture;
import com.obvito.pics.data.PictureItem;
import com.obvito.pics.main.ShareDialog;

import java.util.ArrayList;
import java.util.List;

class ShareClickListener implements View.OnClickListener {
    final ImageSlideFrame frame;

    ShareClickListener(ImageSlideFrame frame) {
        this.frame = frame;
    }

    private void onShareRequested() {
        showShareChooser();
    }

    private void shareItem(PictureItem item, boolean isEmoji, ImageSlideCell cell, ESSocialShare.SocialShareType shareType) {
        // A null platform choice ends without downloading.
        if (shareType == null)
            return;
        // The downloader is stored on the frame so the next share, or the frame's destroy, can
        // cancel it.
        frame.shareImageLoader = new ImageDownloader(frame.getContext());
        frame.shareImageLoader.download(item, new ShareFileCallback(ShareClickListener.this, isEmoji, shareType, cell));
    }

    private void showShareChooser() {
        ImageSlideCell cell = (ImageSlideCell) frame.viewPager.getCurrentCell();
        PictureItem item = cell.getItemData();
        if (item == null) {
            ESEventAnalyses.event("SocialShareClick", "Label", "ItemNull");
            return;
        }
        if (item instanceof NativeAdPicture) {
            ESEventAnalyses.event("SocialShareClick", "Label", "Ad");
            return;
        }
        if (frame.shareImageLoader != null) {
            frame.shareImageLoader.cancel();
            frame.shareImageLoader = null;
        }
        if (frame.socialShare != null) {
            frame.socialShare.destroy();
            frame.socialShare = null;
        }
        List<ESSocialShare.SocialShareType> platforms = new ArrayList<>();
        // GIFs are offered only WXSession and QQ; other images also get WXTimeline and WXFavorite.
        boolean isEmoji = cell.getItemData().isGif();
        int titleId = isEmoji ? R.string.opensocial_share_emoji_title : R.string.opensocial_share_image_title;
        platforms.add(ESSocialShare.SocialShareType.WXSession);
        if (!isEmoji) {
            platforms.add(ESSocialShare.SocialShareType.WXTimeline);
            platforms.add(ESSocialShare.SocialShareType.WXFavorite);
        }
        platforms.add(ESSocialShare.SocialShareType.QQ);
        ShareDialog shareDialog = new ShareDialog(frame.getContext(), titleId, platforms.toArray(new ESSocialShare.SocialShareType[platforms.size()]),
                shareType -> shareItem(item, isEmoji, cell, shareType));
        // A failure to attach the dialog is reported to analytics instead of being thrown.
        try {
            frame.getActivity().getMainPanel().addChild(shareDialog);
        } catch (Exception e) {
            ESEventAnalyses.reportError(e);
        }
    }

    @Override
    public void onClick(View v) {
        AdViewHelper.showCopyrightReminder(frame.getActivity().getMainPanel(), () -> onShareRequested(), null);
    }
}
