/*
 * Shares content to QZone after checking that the QZone app is installed. Multiple images go to
 * sendMultipleImages for the QZone mood-publishing activity together with a caption. Other types
 * go through the Tencent SDK: publishToQzone for images and emoticons, shareToQzone for everything
 * else. As in the QQ share, results come back through an activity-result hook and are forwarded to
 * responseListener when it is set, and share returns true on every path.
 */
package com.obvito.lib.opensocial.qq;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.obvito.lib.activity.ESActivity;
import com.obvito.lib.opensocial.ESOpenSocialMgr;
import com.obvito.lib.opensocial.ESSocialShare;
import com.obvito.lib.opensocial.R;
import com.obvito.lib.opensocial.SocialShareObject;
import com.obvito.lib.utils.ESUtils;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.ArrayList;

public class QZoneShareObject extends SocialShareObject {
	public QZoneShareObject(ESActivity activity) {
		super(activity);
	}

	@Override
	public String getSocialAppName() {
		return activity.getString(R.string.opensocial_app_qzone);
	}

	@Override
	public boolean share(ESSocialShare.SocialShareContent content) {
		if (!ESUtils.isAppInstalled("com.qzone")) {
			notifyFail("com.obvito.lib.opensocial.ERROR_APP_NOT_INSTALLED");
			return true;
		}

		if (content.mediaType == ESSocialShare.SocialShareMedia.IMAGES) {
			Intent intent = new Intent();
			// The caption prefers the description, falls back to the title, and is left out when
			// both are empty.
			if (!TextUtils.isEmpty(content.description)) {
				intent.putExtra(Intent.EXTRA_TEXT, content.description);
			} else if (!TextUtils.isEmpty(content.title)) {
				intent.putExtra(Intent.EXTRA_TEXT, content.title);
			}
			sendMultipleImages(R.string.opensocial_app_qzone, "com.qzone", "com.qzonex.module.operation.ui.QZonePublishMoodActivity", intent, content.imagePathArray);
			return true;
		}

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

		// Registered before either SDK call so the returned result reaches the listener.
		activity.setActivityResultListener(new ESActivity.ActivityResultListener() {
			@Override
			public void onResult(int requestCode, int resultCode, Intent data) {
				Tencent.onActivityResultData(requestCode, resultCode, data, listener);
			}
		});

		Bundle params = new Bundle();
		params.putString("title", content.title);
		params.putString("summary", content.description);
		// The list always holds exactly one entry: imagePath when it is non-empty, otherwise
		// iconPath, which may itself be null or empty.
		ArrayList<String> imageUrls = new ArrayList<String>();
		if (TextUtils.isEmpty(content.imagePath)) {
			imageUrls.add(content.iconPath);
		} else {
			imageUrls.add(content.imagePath);
		}
		params.putStringArrayList("imageUrl", imageUrls);

		// Images and emoticons are published with req_type 3 and no target link. Other types use
		// req_type 1 and add targetUrl for shareToQzone.
		if (content.mediaType == ESSocialShare.SocialShareMedia.IMAGE || content.mediaType == ESSocialShare.SocialShareMedia.EMOTIC) {
			params.putInt("req_type", 3);
			ESOpenSocialMgr.getTencentApi().publishToQzone(activity, params, listener);
		} else {
			params.putInt("req_type", 1);
			params.putString("targetUrl", content.targetUrl);
			ESOpenSocialMgr.getTencentApi().shareToQzone(activity, params, listener);
		}
		return true;
	}
}
