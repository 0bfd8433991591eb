/*
 * Shares images, emoticons or links to one of six targets. The constructor maps the share type to
 * a platform SocialShareObject, and share passes a SocialShareContent to it.
 */
package com.obvito.lib.opensocial;

import com.obvito.lib.activity.ESActivity;
import com.obvito.lib.opensocial.qq.QQShareObject;
import com.obvito.lib.opensocial.qq.QZoneShareObject;
import com.obvito.lib.opensocial.weibo.WeiboShareObject;
import com.obvito.lib.opensocial.weixin.WeixinShareObject;

import java.util.ArrayList;
import java.util.List;

public class ESSocialShare extends ESSocialAction {
    public enum SocialShareType {
        WXSession,
        WXFavorite,
        WXTimeline,
        QQ,
        QZone,
        Weibo,
    }

    public enum SocialShareMedia {
        IMAGE,
        IMAGES,
        EMOTIC,
        LINK,
    }

    /**
     * mediaType is fixed at construction and the other fields are filled in afterwards.
     * imagePathArray is final but mutable, so paths are added to it rather than assigned.
     */
    public static class SocialShareContent {
        public final SocialShareMedia mediaType;

        /**
         * for IMAGE,EMOTIC
         */
        public String imagePath;
        /**
         * for IMAGES
         */
        public final List<String> imagePathArray = new ArrayList<>();
        public String title;

        public String description;

        /**
         * for LINK
         */
        public String targetUrl;
        public String iconPath;

        public SocialShareContent(SocialShareMedia mediaType) {
            this.mediaType = mediaType;
        }
    }

    public ESSocialShare(ESActivity activity, SocialShareType type) {
        super(activity);
        // The three Weixin types share WeixinShareObject and differ only in the WXScene they pass.
        if (type == SocialShareType.WXSession) {
            socialObject = new WeixinShareObject(activity, WeixinShareObject.WXScene.Session);
        } else if (type == SocialShareType.WXFavorite) {
            socialObject = new WeixinShareObject(activity, WeixinShareObject.WXScene.Favorite);
        } else if (type == SocialShareType.WXTimeline) {
            socialObject = new WeixinShareObject(activity, WeixinShareObject.WXScene.Timeline);
        } else if (type == SocialShareType.QQ) {
            socialObject = new QQShareObject(activity);
        } else if (type == SocialShareType.QZone) {
            socialObject = new QZoneShareObject(activity);
        } else if (type == SocialShareType.Weibo) {
            socialObject = new WeiboShareObject(activity);
        } else {
            // Every enum value is matched above, so this branch runs only for a null type, which
            // leaves socialObject null.
            return;
        }
        socialObject.setResponseListener(responseListener);
    }

    /**
     * Returns what the platform object reports; SocialShareObject's own share returns false unless
     * a subclass overrides it.
     */
    public boolean share(SocialShareContent shareContent) {
        return ((SocialShareObject) socialObject).share(shareContent);
    }
}
