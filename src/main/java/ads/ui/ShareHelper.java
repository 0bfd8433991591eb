/*
 * Opens a share dialog over the activity's main panel and dims the status bar while the dialog is
 * open. When the selection callback runs, it first resets the status bar to white, then builds a
 * link share for the chosen target from opensocial config. The share gets a random title (the
 * per-target list is tried first), a random description, and a random image taken from the locally
 * stored ones. It then starts the share and logs AppExitShare analytics events for start, success,
 * failure and cancel.
 */
package ads.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.widget.Toast;

import com.bstoneinfo.pics.R;
import com.obvito.lib.activity.ESPanelActivity;
import com.obvito.lib.app.ESConfig;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.opensocial.ESSocialAction;
import com.obvito.lib.opensocial.ESSocialShare;
import com.obvito.lib.opensocial.ESSocialShare.SocialShareMedia;
import com.obvito.lib.opensocial.ESSocialShare.SocialShareType;
import com.obvito.lib.utils.ESFileUtils;
import com.obvito.lib.utils.ESUtils;
import com.obvito.pics.app.AppConfig;
import com.obvito.pics.main.ShareDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareHelper {

    /**
     * Receives the target picked in the share dialog.
     */
    public interface ShareTypeCallback {
        public void onShareTypeSelected(SocialShareType shareType);
    }
    
    public static void showShareDialog(final ESPanelActivity activity) {
        SocialShareType[] shareTypes;
        // One extra target is offered only when AppConfig.isQzoneEnabled returns true.
        if (AppConfig.isQzoneEnabled()) {
            shareTypes = new SocialShareType[] { SocialShareType.WXSession, SocialShareType.WXTimeline, SocialShareType.QQ, SocialShareType.QZone, SocialShareType.Weibo };
        } else {
            shareTypes = new SocialShareType[] { SocialShareType.WXSession, SocialShareType.WXTimeline, SocialShareType.QQ, SocialShareType.Weibo };            
        }
        ShareDialog shareDialog = new ShareDialog(activity, R.string.appshare_title, shareTypes, new ShareTypeCallback() {
            @Override
            public void onShareTypeSelected(final SocialShareType shareType) {
                // The reset comes before the null check, so the status bar is restored even when
                // nothing is shared.
                ESUtils.setStatusBarColor(activity, 0xFFFFFFFF);
                if (shareType == null) {
                    return;
                }
                final ESSocialShare share = new ESSocialShare(activity, shareType);
                // Each outcome is logged under AppExitShare with the target's name, and failure
                // also shows a toast through showShareFailure.
                share.setResponseListener(new ESSocialAction.ActionResponseListener(){

                    @Override
                    public void cancel() {
                        ESEventAnalyses.event("AppExitShare", "Cancel", String.valueOf(shareType));
                    }

                    @Override
                    public void fail(Object extra) {
                        ESEventAnalyses.event("AppExitShare", "Fail", String.valueOf(shareType));
                        showShareFailure(activity, share.getSocialAppName(), extra);
                    }

                    @Override
                    public void succ() {
                        ESEventAnalyses.event("AppExitShare", "Success", String.valueOf(shareType));
                        Toast.makeText(activity, R.string.opensocial_share_succ, Toast.LENGTH_SHORT).show();
                    }
                    
                });
                ESSocialShare.SocialShareContent shareContent = new ESSocialShare.SocialShareContent(SocialShareMedia.LINK);
                shareContent.iconPath = AdViewHelper.getLauncherIconPath();
                shareContent.targetUrl = ESConfig.getString("opensocial", "target_url");

                // The per-target key is "title" plus the target's string form; when that list is
                // empty, the generic title list is used.
                List<String> titles = ESConfig.getList("opensocial", "app_share", "title" + shareType);
                if (titles.isEmpty()) {
                    titles = ESConfig.getList("opensocial", "app_share", "title");
                }
                List<String> descs = ESConfig.getList("opensocial", "app_share", "description");
                // Math.random times size, cast to int, gives an index from 0 to size-1; for
                // example, size 3 and 0.7 gives 2.1, which becomes 2. Both lists must be
                // non-empty, because size 0 gives index 0 and get throws.
                shareContent.title = titles.get((int)(Math.random() * titles.size()));
                shareContent.description = descs.get((int)(Math.random() * descs.size()));

                List<String> imgs = new ArrayList<>();
                List<String> imgUrls = ESConfig.getList("opensocial", "app_share", "image");

                for (String url : imgUrls) {
                    // Only images already stored under appshare/, named by the MD5 of their url,
                    // are used. Missing files are skipped, and with none present the icon is the
                    // image.
                    String sp = ESFileUtils.getFileFolder() + "appshare/" + ESUtils.getMD5(url);
                    if (new File(sp).exists()) {
                        imgs.add(sp);
                    }
                }

                if (imgs.size() > 0) {
                    shareContent.imagePath = imgs.get((int)(Math.random() * imgs.size()));
                } else {
                    // WeixinShareObject needs both paths; Weibo falls back to the icon the same way.
                    shareContent.imagePath = shareContent.iconPath;
                }
                String status = "shareLink title="+shareContent.title+ " description="+shareContent.description+" target_url="+shareContent.targetUrl;
                // The return value only says whether the share started; the final outcome is
                // reported through the listener set above.
                boolean result = share.share(shareContent);
                if (result) {
                    ESEventAnalyses.event("AppExitShare", "Start", shareType.toString());
                } else {
                    ESEventAnalyses.event("AppExitShare", "StartFail", shareType.toString());
                }
            }
        });
        activity.getMainPanel().addChild(shareDialog);
        // Sets the status bar to black at alpha 153 of 255, which is 60%, while the dialog is
        // shown.
        ESUtils.setStatusBarColor(activity, Color.argb(153, 0, 0, 0));
    }
    
    /**
     * Uses the not-installed message, with %s replaced by appName, only when extra's string form
     * equals the library's not-installed error. Any other extra, null included, gets the generic
     * failure toast.
     */
    public static void showShareFailure(Context context, String appName, Object extra) {
        if (TextUtils.equals(String.valueOf(extra), "com.obvito.lib.opensocial.ERROR_APP_NOT_INSTALLED")) {
            Toast.makeText(context, context.getString(R.string.opensocial_sharefail_app_not_install).replace("%s", appName), Toast.LENGTH_SHORT).show();
        } else {
        	Toast.makeText(context, R.string.opensocial_share_fail, Toast.LENGTH_SHORT).show();
        }
    }
}
