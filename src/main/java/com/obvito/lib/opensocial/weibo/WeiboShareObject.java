/*
 * Routes a share request either to Weibo's own composer for image lists or to WBShareActivity for
 * everything else. It reports outcomes through the SocialShareObject callbacks. The constructor
 * subscribes this object to the success, fail and cancel notifications that WBShareActivity posts,
 * which is how results get from that activity back here.
 */
package com.obvito.lib.opensocial.weibo;

import android.content.Intent;
import android.text.TextUtils;

import com.obvito.lib.activity.ESActivity;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.app.ESNotification;
import com.obvito.lib.app.ESNotificationCenter;
import com.obvito.lib.opensocial.ESSocialShare;
import com.obvito.lib.opensocial.R;
import com.obvito.lib.opensocial.SocialShareObject;
import com.obvito.lib.utils.ESUtils;

import java.util.Observable;
import java.util.Observer;

/**
 * Weibo Share Object
 * 
 * @see {@link WBShareActivity}
 */
public class WeiboShareObject extends SocialShareObject
{

	public WeiboShareObject( final ESActivity activity )
	{
		super( activity );

		final ESNotificationCenter notificationCenter = ESApplicationHelper.defaultNotificationCenter;
		// Observers are keyed by this object. The fail observer forwards the notification
		// argument, such as a reason string, to notifyFail, while the other two ignore theirs.
		notificationCenter.addObserver( this, "WEIBO_SHARE_SUCC_NOTIFICATION.weibo.opensocial.lib.obvito.com", new ESNotification.ESObserver<Object[]>()
		{
			@Override
			public void received( final Object[] object )
			{
				notifySuccess();
			}
		} );
		notificationCenter.addObserver( this, "WEIBO_SHARE_FAIL_NOTIFICATION.weibo.opensocial.lib.obvito.com", new ESNotification.ESObserver<Object>()
		{
			@Override
			public void received( final Object object )
			{
				notifyFail( object );
			}
		} );
		notificationCenter.addObserver( this, "WEIBO_SHARE_CANCEL_NOTIFICATION.weibo.opensocial.lib.obvito.com", new Observer()
		{
			@Override
			public void update( final Observable o, final Object arg )
			{
				notifyCancel();
			}
		} );
	}

	@Override
	public String getSocialAppName()
	{
		return activity.getString( R.string.opensocial_app_weibo );
	}

	@Override
	public boolean share( final ESSocialShare.SocialShareContent shareContent )
	{
		// A missing client is reported through notifyFail, yet share still returns true, as it
		// does on every path.
		if( !ESUtils.isAppInstalled( "com.sina.weibo" ) )
		{
			notifyFail( "com.obvito.lib.opensocial.ERROR_APP_NOT_INSTALLED" );
		}
		else
		{
			if( shareContent.mediaType == ESSocialShare.SocialShareMedia.IMAGES )
			{
				final Intent intent = new Intent();
				// The description wins over the title as the shared text; when both are empty, no
				// text extra is added.
				if( !TextUtils.isEmpty( shareContent.description ) )
				{
					intent.putExtra( Intent.EXTRA_TEXT, shareContent.description );
				}
				else if( !TextUtils.isEmpty( shareContent.title ) )
				{
					intent.putExtra( Intent.EXTRA_TEXT, shareContent.title );
				}
				sendMultipleImages( R.string.opensocial_app_weibo, "com.sina.weibo", "com.sina.weibo.composerinde.ComposerDispatchActivity", intent, shareContent.imagePathArray );
			}
			else
			{
				// Other media types go through WBShareActivity, which reads these extras in
				// onCreate.
				final Intent intent = new Intent( activity, WBShareActivity.class );
				intent.putExtra( "mediaType", shareContent.mediaType );
				intent.putExtra( "title", shareContent.title );
				intent.putExtra( "description", shareContent.description );
				intent.putExtra( "imagePath", shareContent.imagePath );
				intent.putExtra( "iconPath", shareContent.iconPath );
				intent.putExtra( "targetUrl", shareContent.targetUrl );
				activity.startActivity( intent );
			}
		}

		return true;
	}
}
