/*
 * Shares content to QQ. Multiple images go through sendMultipleImages to the QQ app's activity,
 * and every other type is packed into a Bundle for the Tencent SDK's shareToQQ. The SDK result
 * returns through an activity-result hook that feeds Tencent.onActivityResultData. Its listener
 * then forwards success, failure or cancellation to responseListener when one is set. share
 * returns true on every path, even when QQ is not installed, in which case it calls notifyFail
 * instead.
 */
package com.obvito.lib.opensocial.qq;

import android.content.Intent;
import android.os.Bundle;

import com.obvito.lib.activity.ESActivity;
import com.obvito.lib.opensocial.ESOpenSocialMgr;
import com.obvito.lib.opensocial.ESSocialShare;
import com.obvito.lib.opensocial.R;
import com.obvito.lib.opensocial.SocialShareObject;
import com.obvito.lib.utils.ESUtils;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

public class QQShareObject extends SocialShareObject {
	public QQShareObject(ESActivity activity) {
		super(activity);
	}

	@Override
	public String getSocialAppName() {
		return activity.getString(R.string.opensocial_app_qq);
	}

	@Override
	public boolean share(ESSocialShare.SocialShareContent content) {
		if (!ESUtils.isAppInstalled("com.tencent.mobileqq")) {
			notifyFail("com.obvito.lib.opensocial.ERROR_APP_NOT_INSTALLED");
			return true;
		}

		// The multi-image path passes an empty intent, so no caption is attached and no Tencent
		// listener is installed.
		if (content.mediaType == ESSocialShare.SocialShareMedia.IMAGES) {
			Intent intent = new Intent();
			sendMultipleImages(R.string.opensocial_app_qq, "com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity", intent, content.imagePathArray);
			return true;

		}

		final Bundle params = new Bundle();
		// Images and emoticons send req_type 5 with only the local image path. All other types
		// send req_type 1 with the title, summary, icon URL and target link.
		if (content.mediaType == ESSocialShare.SocialShareMedia.IMAGE || content.mediaType == ESSocialShare.SocialShareMedia.EMOTIC) {
			params.putInt("req_type", 5);
			params.putString("imageLocalUrl", content.imagePath);
		} else {
			params.putInt("req_type", 1);
			params.putString("title", content.title);
			params.putString("summary", content.description);
			params.putString("imageUrl", content.iconPath);
			params.putString("targetUrl", content.targetUrl);
		}

		// Warnings are ignored. Each other outcome is dropped silently when no responseListener is
		// set.
		final IUiListener listener = new IUiListener() {
			@Override
			public void onWarning(int warning) {
			}

			@Override
			public void onError(UiError error) {
				if (responseListener != null) {
					responseListener.fail(error.errorMessage + " " + error.errorDetail);
				}
			}

			@Override
			public void onComplete(Object obj) {
				if (responseListener != null) {
					responseListener.succ();
				}
			}

			@Override
			public void onCancel() {
				if (responseListener != null) {
					responseListener.cancel();
				}
			}
		};

		// Must be registered before shareToQQ so the result that comes back reaches the listener.
		activity.setActivityResultListener(new ESActivity.ActivityResultListener() {
			@Override
			public void onResult(int requestCode, int resultCode, Intent data) {
				Tencent.onActivityResultData(requestCode, resultCode, data, listener);
			}
		});

		ESOpenSocialMgr.getTencentApi().shareToQQ(activity, params, listener);
		return true;
	}
}
