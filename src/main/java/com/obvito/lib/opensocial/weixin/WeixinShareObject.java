/*
 * Shares content to WeChat for one scene: chat session, favorites or timeline. The constructor
 * subscribes to a response notification keyed by a per-instance transaction id, and that same id
 * is put on every request the object sends. share() checks that WeChat is installed. From API 30
 * it swaps file paths for FileProvider URIs with read permission granted to WeChat. It then builds
 * the media object for the content type and hands it to sendMediaMessage, which attaches a scaled
 * thumbnail and sends the request. Multiple images go only to the timeline, through
 * sendMultipleImages.
 */
package com.obvito.lib.opensocial.weixin;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.obvito.lib.activity.ESActivity;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.opensocial.ESOpenSocialMgr;
import com.obvito.lib.opensocial.ESSocialShare;
import com.obvito.lib.opensocial.R;
import com.obvito.lib.opensocial.SocialShareObject;
import com.obvito.lib.utils.ESUtils;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXEmojiObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import java.io.File;
import java.util.Observable;
import java.util.Observer;
import java.util.UUID;

public class WeixinShareObject extends SocialShareObject {

    /**
     * 参考微信api里面定义的宏 后面会用到
     */
    public enum WXScene {
        Session(0),
        Favorite(2),
        Timeline(1);

        /**
         * Holds the scene number given to the constructor. The -1 default is always overwritten.
         */
        private int intValue = -1;

        WXScene(int value) {
            intValue = value;
        }

        /**
         * The returned number is assigned to req.scene in sendMediaMessage.
         */
        public int value() {
            return intValue;
        }
    }

    /**
     * Fixed for the object's lifetime, so one instance always shares to the same scene.
     */
    private final WXScene scene;
    /**
     * Each instance gets its own id, so the response observer below fires only for notifications
     * tagged with this object's transaction.
     */
    private final String transactionId;

    public WeixinShareObject(ESActivity activity, WXScene scene) {
        super(activity);
        this.scene = scene;
        this.transactionId = UUID.randomUUID().toString();

        // 微信的回调
        ESApplicationHelper.defaultNotificationCenter.addObserver(
                this,
                "NotificationWeixinResponse.ESWXEntryActivity.weixin.opensocial.lib.obvito.com" + this.transactionId,
                new Observer() {
                    @Override
                    public void update(Observable observable, Object data) {
                        // Only errCode and errStr are read, so any BaseResp subtype works here.
                        BaseResp resp = (BaseResp) data;
                        switch (resp.errCode) {
                            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                                notifyFail("AuthorityDeny");
                                break;
                            case BaseResp.ErrCode.ERR_USER_CANCEL:
                                notifyCancel();
                                break;
                            case BaseResp.ErrCode.ERR_OK:
                                notifySuccess();
                                break;
                            default:
                                notifyFail(resp.errCode + " " + resp.errStr);
                                break;
                        }
                    }
                }
        );
    }

    /**
     * 通过微信api发分享信息
     */
    private boolean sendMediaMessage(WXMediaMessage.IMediaObject mediaObject, String title, String description, String thumbImagePath, String webpageUrl) {
        WXMediaMessage msg = new WXMediaMessage();
        // A non-empty webpageUrl replaces the supplied mediaObject with a webpage object, and the
        // passed object is then unused.
        if (TextUtils.isEmpty(webpageUrl)) {
            msg.mediaObject = mediaObject;
        } else {
            WXWebpageObject webpage = new WXWebpageObject();
            webpage.webpageUrl = webpageUrl;
            msg.mediaObject = webpage;
        }
        msg.title = title;
        msg.description = description;
        Bitmap bmp;
        try {
            // Throwable is caught so that decode errors, including out-of-memory on a large file,
            // end the share with false and an analytics event.
            bmp = BitmapFactory.decodeFile(thumbImagePath);
        } catch (Throwable e) {
            ESEventAnalyses.event("Exception", "Exception", "WeixinShareObject.share " + e);
            return false;
        }
        // A missing or undecodable thumbnail returns false without calling any notify method.
        if (bmp == null) {
            return false;
        }
        // A square image keeps 150x150. Otherwise the longer side becomes 180 and the other scales
        // in proportion: 600x300 gives 180x90, and 400x800 gives 90x180, by integer division.
        int targetThumbWidth = 150;
        int targetThumbHeight = 150;
        int width = bmp.getWidth();
        int height = bmp.getHeight();
        int maxLen = 180;
        if (width < height) {
            targetThumbWidth = width * maxLen / height;
            targetThumbHeight = maxLen;
        } else if (width > height) {
            targetThumbHeight = height * maxLen / width;
            targetThumbWidth = maxLen;
        }
        Bitmap thumb = Bitmap.createScaledBitmap(bmp, targetThumbWidth, targetThumbHeight, true);
        msg.setThumbImage(thumb);
        // The full-size source is recycled once the scaled thumbnail has been attached.
        bmp.recycle();
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = transactionId;
        req.message = msg;
        req.scene = this.scene.value();
        ESOpenSocialMgr.getWeixinApi().sendReq(req);
        return true;
    }

    @Override
    public String getSocialAppName() {
        return activity.getString(R.string.opensocial_app_weixin);
    }

    @Override
    public boolean share(ESSocialShare.SocialShareContent content) {
        // On a missing app, failure is reported through notifyFail and true is returned, so
        // callers see the share as handled.
        if (!ESUtils.isAppInstalled("com.tencent.mm")) {
            notifyFail("com.obvito.lib.opensocial.ERROR_APP_NOT_INSTALLED");
            return true;
        }

        String imagePath = content.imagePath;
        String iconPath = content.iconPath;
        // From API 30 on, WeChat receives content URIs with read permission instead of raw paths.
        // The authority must match this app's FileProvider declaration. Both imagePath and
        // iconPath, when set, must be under the provider's paths, even if the media type uses
        // only one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The permissions are granted to the WeChat package, so only that app gets read access
            // to the URIs.
            final String packageName = "com.tencent.mm";
            if (content.imagePath != null) {
                Uri imageUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(content.imagePath));
                activity.grantUriPermission(packageName, imageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                imagePath = imageUri.toString();
            }
            if (content.iconPath != null) {
                Uri iconUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(content.iconPath));
                activity.grantUriPermission(packageName, iconUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                iconPath = iconUri.toString();
            }
        }
        // The thumbnail is decoded from the raw content.imagePath, not from the URI, because
        // BitmapFactory.decodeFile needs a file path.
        if (content.mediaType == ESSocialShare.SocialShareMedia.IMAGE) {
            WXImageObject imgObj = new WXImageObject();
            imgObj.setImagePath(imagePath);
            return sendMediaMessage(imgObj, content.title, content.description, content.imagePath, null);
        } else if (content.mediaType == ESSocialShare.SocialShareMedia.EMOTIC) {
            WXEmojiObject imgObj = new WXEmojiObject();
            imgObj.emojiPath = imagePath;
            return sendMediaMessage(imgObj, content.title, content.description, content.imagePath, null);
        } else if (content.mediaType == ESSocialShare.SocialShareMedia.LINK) {
            // When targetUrl is non-empty, sendMediaMessage replaces this icon image object with a
            // webpage object. Otherwise the icon itself is shared as an image.
            WXImageObject imgObj = new WXImageObject();
            imgObj.setImagePath(iconPath);
            if (scene == WXScene.Timeline) {
                // Timeline posts show only a title, so the description is used as the title when
                // present, falling back to title, and the description is sent empty.
                return sendMediaMessage(imgObj, TextUtils.isEmpty(content.description) ? content.title : content.description, "", content.iconPath, content.targetUrl);
            } else {
                return sendMediaMessage(imgObj, content.title, content.description, content.iconPath, content.targetUrl);
            }
        } else if (content.mediaType == ESSocialShare.SocialShareMedia.IMAGES) {
            // Multiple images are handled only for the timeline scene. For other scenes this type
            // falls through and returns false.
            if (scene == WXScene.Timeline) {
                final Intent intent = new Intent();
                if (!TextUtils.isEmpty(content.description)) {
                    // The description is preferred over the title. If both are empty, no text
                    // extra is added.
                    intent.putExtra("Kdescription", content.description);
                } else if (!TextUtils.isEmpty(content.title)) {
                    intent.putExtra("Kdescription", content.title);
                }
                sendMultipleImages(R.string.opensocial_app_weixin, "com.tencent.mm", "com.tencent.mm.ui.tools.ShareToTimeLineUI", intent, content.imagePathArray);
                return true;
            }
        }
        // Reached for media types not handled above, and for IMAGES outside the timeline scene,
        // with no notify call.
        return false;
    }

}
