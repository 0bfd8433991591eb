/*
 * Turns share extras from the launching intent into Weibo SDK message objects and sends them to
 * the Weibo client. It reports the outcome by posting success, cancel or fail notifications on the
 * application's default notification center. onCreate reads the extras and registers the app key.
 * On a fresh start it builds text, image and web page objects and hands them to dispatchShare,
 * which picks the multi-message or single-message form. When the Weibo client returns, onNewIntent
 * or a restored onCreate passes the intent to handleWeiboResponse, which calls back onResponse.
 */
package com.obvito.lib.opensocial.weibo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;

import com.obvito.lib.app.ESApplicationHelper;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.MusicObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.VideoObject;
import com.sina.weibo.sdk.api.VoiceObject;
import com.sina.weibo.sdk.api.WebpageObject;
import com.sina.weibo.sdk.api.WeiboMessage;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseRequest;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.utils.Utility;

/**
 * Share messages to Sina Weibo App
 */
public class WBShareActivity extends Activity implements IWeiboHandler.Response
{

	/**
	 * Weibo API
	 */
	private IWeiboShareAPI weiboShareApi = null;
	/**
	 * When true, dispatchShare asks the installed client for its API level, and sendMultiMessage
	 * sends through the plain sendRequest. When false, the multi-message form is used directly and
	 * is sent with auth info and the stored token.
	 */
	private boolean needsApiCheck = false; // 是否需要检查微博客户端的API版本。
	/**
	 * These share fields are filled from intent extras in onCreate; getStringExtra leaves any of
	 * them null when the caller left that extra out.
	 */
	private String title;
	private String description;
	private String imagePath;
	private String iconPath;
	private String targetUrl;

	/**
	 * Decodes the whole file into a bitmap and returns null when decoding yields no bitmap, so no
	 * image slot is filled rather than an empty ImageObject being sent.
	 */
	private ImageObject createImageObject( final String imagePath )
	{
		final ImageObject imgObj = new ImageObject();
		final Bitmap bitmap = BitmapFactory.decodeFile( imagePath );
		if( bitmap != null )
		{
			imgObj.setImageObject( bitmap );
			return imgObj;
		}
		return null;
	}

	/**
	 * create Text
	 * @param description Text description
	 * @return TextObject, or null if the text is empty
	 */
	private TextObject createTextObject( final String description )
	{
		if( TextUtils.isEmpty( description ) )
		{
			return null;
		}
		final TextObject textObject = new TextObject();
		textObject.text = description;
		return textObject;
	}

	/**
	 * Always returns an object, even with a null title or URL, and identify gets a fresh GUID on
	 * each call. The thumbnail is set only for a non-empty path, and the decoded bitmap may itself
	 * be null. defaultText reuses the description, which onCreate passes as an empty string.
	 */
	private WebpageObject createWebpageObject( final String title, final String description, final String imagePath, final String targetUrl )
	{
		final WebpageObject webpageObject = new WebpageObject();
		webpageObject.identify = Utility.generateGUID();
		webpageObject.title = title;
		webpageObject.description = description;
		if( !TextUtils.isEmpty( imagePath ) )
		{
			webpageObject.setThumbImage( BitmapFactory.decodeFile( imagePath ) );
		}
		webpageObject.actionUrl = targetUrl;
		webpageObject.defaultText = description;
		return webpageObject;
	}

	/**
	 * 
	 * @param textObject Text to send, or null
	 * @param imageObject Image to send, or null
	 * @param webpageObject WebPage to send, or null
	 * @param musicObject Music to send, or null
	 * @param videoObject Video to send, or null
	 * @param voiceObject Voice to send, or null
	 * @return Success
	 */
	@SuppressWarnings( "deprecation" )
	private boolean dispatchShare( final TextObject textObject, //
			final ImageObject imageObject, //
			final WebpageObject webpageObject, //
			final MusicObject musicObject, //
			final VideoObject videoObject, //
			final VoiceObject voiceObject )
	{
		// With the check on, a client below the multi-message level falls back to
		// sendSingleMessage, which has no slot for the voice object. With the check off, the
		// multi-message form is sent without asking the client.
		if( needsApiCheck )
		{
			if( weiboShareApi.isWeiboAppSupportAPI() )
			{
				final int supportApi = weiboShareApi.getWeiboAppSupportAPI();
				// 客户端API版本不低于 10351 时支持多消息分享
				if( supportApi >= 10351 )
				{
					return sendMultiMessage( textObject, imageObject, webpageObject, musicObject, videoObject, voiceObject );
				}
				else
				{
					return sendSingleMessage( textObject, imageObject, webpageObject, musicObject, videoObject );
				}
			}
			else
			{
				// The reason string travels as the notification argument to the fail observer that
				// WeiboShareObject registers.
				ESApplicationHelper.defaultNotificationCenter.notifyOnMainThread( "WEIBO_SHARE_FAIL_NOTIFICATION.weibo.opensocial.lib.obvito.com", "ApiNotSupport" );
				finish();
			}
		}
		else
		{
			return sendMultiMessage( textObject, imageObject, webpageObject, musicObject, videoObject, voiceObject );
		}
		// Reached only through the unsupported-client branch above.
		return false;
	}

	/**
	 * 第三方应用发送请求消息到微博，唤起微博分享界面。
	 * 
	 * @see {@link SendMultiMessageToWeiboRequest}
	 */
	private boolean sendMultiMessage( final TextObject textObject, //
			final ImageObject imageObject, //
			final WebpageObject webpageObject, //
			final MusicObject musicObject, //
			final VideoObject videoObject, //
			final VoiceObject voiceObject )
	{

		// 1. 初始化微博的分享消息
		final WeiboMultiMessage weiboMessage = new WeiboMultiMessage();
		// Text and image have their own slots in the multi-message, so both can be sent alongside
		// one media item.
		if( textObject != null )
		{
			weiboMessage.textObject = textObject;
		}

		if( imageObject != null )
		{
			weiboMessage.imageObject = imageObject;
		}

		// 用户可以分享其它媒体资源（网页、音乐、视频、声音中的一种）
		if( webpageObject != null )
		{
			weiboMessage.mediaObject = webpageObject;
		}

		// Assignments run web page, music, video, voice, so the last non-null one wins: given both
		// a web page and a video, only the video is sent.
		if( musicObject != null )
		{
			weiboMessage.mediaObject = musicObject;
		}

		if( videoObject != null )
		{
			weiboMessage.mediaObject = videoObject;
		}

		if( voiceObject != null )
		{
			weiboMessage.mediaObject = voiceObject;
		}

		// 2. 初始化从第三方到微博的消息请求
		final SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
		// 用transaction唯一标识一个请求
		request.transaction = String.valueOf( System.currentTimeMillis() );
		request.multiMessage = weiboMessage;

		// 3. 发送请求消息到微博，唤起微博分享界面
		if( needsApiCheck )
		{
			return sendRequest( request );
		}
		else
		{
			// This SDK overload also receives auth info and the saved token; an empty string is
			// passed when no token has been stored.
			final AuthInfo authInfo = WeiboUtils.createAuthInfo();
			final Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken( getApplicationContext() );
			final String token = accessToken != null ? accessToken.getToken() : "";
			return weiboShareApi.sendRequest( this, request, authInfo, token, new WeiboAuthListener()
			{
				@Override
				public void onWeiboException( final WeiboException e )
				{
					// An authorization error ends the share: the exception text goes out as the
					// fail reason and the activity closes.
					final String logMessage = "onAuthorizeException " + e;
					ESApplicationHelper.defaultNotificationCenter.notifyOnMainThread( "WEIBO_SHARE_FAIL_NOTIFICATION.weibo.opensocial.lib.obvito.com", logMessage );
					finish();
				}

				@Override
				public void onComplete( final Bundle bundle )
				{
					// Successful authorization stores the new token so later shares read it
					// through AccessTokenKeeper; this callback does not finish the activity.
					final Oauth2AccessToken newToken = Oauth2AccessToken.parseAccessToken( bundle );
					AccessTokenKeeper.writeAccessToken( getApplicationContext(), newToken );
					final String logMessage = "onAuthorizeComplete token = " + newToken.getToken();
				}

				// Cancelling authorization posts no notification and leaves the activity open.
				@Override
				public void onCancel()
				{
				}
			} );
		}
	}

	/**
	 * 发送一般消息请求
	 */
	private boolean sendRequest( final BaseRequest request )
	{
		// Plain SDK send with no auth info, used by the single-message path and by the
		// multi-message path when the API check is on.
		return weiboShareApi.sendRequest( this, request );
	}

	/**
	 * 第三方应用发送请求消息到微博，唤起微博分享界面。
	 * 注意：当 {@link IWeiboShareAPI#getWeiboAppSupportAPI()} >= 10351 时，支持同时分享多条消息，例如图文、视频、音乐等
	 * 
	 * @see {@link #sendMultiMessage} 用户可以分享其它媒体资源（网页、音乐、视频、声音中的一种）
	 */
	private boolean sendSingleMessage( final TextObject textObject, //
			final ImageObject imageObject, //
			final WebpageObject webpageObject, //
			final MusicObject musicObject, //
			final VideoObject videoObject )
	{
		// 1. 初始化微博的分享消息
		final WeiboMessage weiboMessage = new WeiboMessage();
		// WeiboMessage carries a single mediaObject, so priority rises text, image, web page,
		// music, video. Because onCreate always supplies a non-null web page object, that object
		// replaces any text or image in this path.
		if( textObject != null )
		{
			weiboMessage.mediaObject = textObject;
		}

		if( imageObject != null )
		{
			weiboMessage.mediaObject = imageObject;
		}

		if( webpageObject != null )
		{
			weiboMessage.mediaObject = webpageObject;
		}

		if( musicObject != null )
		{
			weiboMessage.mediaObject = musicObject;
		}

		if( videoObject != null )
		{
			weiboMessage.mediaObject = videoObject;
		}

		// 2. 初始化从第三方到微博的消息请求
		final SendMessageToWeiboRequest request = new SendMessageToWeiboRequest();
		// 用transaction唯一标识一个请求
		request.transaction = String.valueOf( System.currentTimeMillis() );
		request.message = weiboMessage;
		return sendRequest( request );
	}

	@Override
	protected void onCreate( final Bundle savedInstanceState )
	{
		super.onCreate( savedInstanceState );

		title = getIntent().getStringExtra( "title" );
		description = getIntent().getStringExtra( "description" );
		imagePath = getIntent().getStringExtra( "imagePath" );
		iconPath = getIntent().getStringExtra( "iconPath" );
		targetUrl = getIntent().getStringExtra( "targetUrl" );
		// registerApp runs before any send or response handling, on a fresh start and on restore
		// alike.
		weiboShareApi = WeiboShareSDK.createWeiboAPI( this, WeiboUtils.getAppKey() );
		weiboShareApi.registerApp();
		// A null saved state means a first launch, so the share is sent. A non-null one means the
		// activity was recreated, so the intent is handled as a possible Weibo response instead of
		// sending again.
		if( savedInstanceState == null )
		{
			// The image falls back from imagePath to iconPath, while the web page thumbnail
			// prefers iconPath over imagePath. With both set, the image uses imagePath and the
			// thumbnail uses iconPath; with only imagePath, both use it.
			if( !dispatchShare( createTextObject( description ), //
					createImageObject( TextUtils.isEmpty( imagePath ) ? iconPath : imagePath ), //
					createWebpageObject( title, "", TextUtils.isEmpty( iconPath ) ? imagePath : iconPath, targetUrl ), //
					null, null, null ) )
			{
				// Covers any false result from dispatchShare, including a failed SDK send.
				ESApplicationHelper.defaultNotificationCenter.notifyOnMainThread( "WEIBO_SHARE_FAIL_NOTIFICATION.weibo.opensocial.lib.obvito.com", "ApiInitError" );
				finish();
			}
		}
		else
		{
			if( !weiboShareApi.handleWeiboResponse( getIntent(), this ) )
			{
				ESApplicationHelper.defaultNotificationCenter.notifyOnMainThread( "WEIBO_SHARE_FAIL_NOTIFICATION.weibo.opensocial.lib.obvito.com", "ActivityRestoreError" );
				finish();
			}
		}
	}

	/**
	 * @see {@link Activity#onNewIntent}
	 */
	@Override
	protected void onNewIntent( final Intent intent )
	{
		super.onNewIntent( intent );

		// 从当前应用唤起微博并进行分享后，返回到当前应用时，需要在此处调用该函数
		// 来接收微博客户端返回的数据；执行成功，返回 true，并调用
		// {@link IWeiboHandler.Response#onResponse}；失败返回 false，不调用上述回调
		weiboShareApi.handleWeiboResponse( intent, this );
	}

	/**
	 * 接收微博客户端返回的分享结果。
	 * 
	 * @param baseResponse
	 *            微博响应数据对象
	 * @see {@link IWeiboShareAPI#handleWeiboResponse}
	 */
	@Override
	public void onResponse( final BaseResponse baseResponse )
	{
		// finish only schedules the close, so the notification below is still posted. A null
		// response, or an errCode other than 0, 1 or 2, posts nothing and leaves WeiboShareObject
		// without a result.
		finish();
		if( baseResponse != null )
		{
			switch( baseResponse.errCode )
			{
				case 0: // 成功
					ESApplicationHelper.defaultNotificationCenter.notifyOnMainThread( "WEIBO_SHARE_SUCC_NOTIFICATION.weibo.opensocial.lib.obvito.com" );
					break;
				case 1: // 取消
					ESApplicationHelper.defaultNotificationCenter.notifyOnMainThread( "WEIBO_SHARE_CANCEL_NOTIFICATION.weibo.opensocial.lib.obvito.com" );
					break;
				case 2: // 失败
					// Only the failure case carries an argument: the code and the SDK message
					// joined by a space, so code 2 with message "x" gives "2 x".
					ESApplicationHelper.defaultNotificationCenter.notifyOnMainThread( "WEIBO_SHARE_FAIL_NOTIFICATION.weibo.opensocial.lib.obvito.com", baseResponse.errCode + " " + baseResponse.errMsg );
					break;
			}
		}
	}

}
