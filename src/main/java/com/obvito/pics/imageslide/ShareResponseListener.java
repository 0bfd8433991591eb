/*
 * Logs the outcome of a started share under the callback's platform and tells the user: a toast on
 * success, a failure message on failure, and nothing visible on cancel. It reaches the frame
 * through the callback's click listener.
 */
package com.obvito.pics.imageslide;

import android.widget.Toast;

import ads.ui.ShareHelper;

import com.bstoneinfo.pics.R;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.opensocial.ESSocialAction;

class ShareResponseListener implements ESSocialAction.ActionResponseListener {
    final ShareFileCallback callback;

    ShareResponseListener(ShareFileCallback callback) {
        this.callback=callback;
    }

    @Override
    public void cancel() {
        ESEventAnalyses.event("SocialShareResponse", "Cancel",callback.shareType.toString());
    }

    @Override
    public void fail(Object obj) {
        ESEventAnalyses.event("SocialShareResponse", "Fail", callback.shareType.toString());
        ESEventAnalyses.event("SocialShareFailReason", String.valueOf(callback.shareType), String.valueOf(obj));
        // The app name comes from the frame's current socialShare, which ShareFileCallback set
        // before registering this listener.
        ShareHelper.showShareFailure(callback.clickListener.frame.getContext(), callback.clickListener.frame.socialShare.getSocialAppName(), obj);
    }

    @Override
    public void succ() {
        if (callback.isEmoji)
            ESEventAnalyses.event("SocialShareResponse", "EmojiSucc", callback.shareType.toString());
        else
            ESEventAnalyses.event("SocialShareResponse", "ImageSucc", callback.shareType.toString());
        Toast.makeText(callback.clickListener.frame.getActivity(), R.string.opensocial_share_succ, Toast.LENGTH_SHORT).show();
    }
}
