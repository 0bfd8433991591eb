/*
 * Builds Weibo SDK auth settings from the app's opensocial/appKey/weibo config entries, falling
 * back to a fixed redirect URL and the scope "all" when those entries are empty. getAppKey reads
 * the app key from the same section.
 */
package com.obvito.lib.opensocial.weibo;

import android.text.TextUtils;

import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.app.ESConfig;
import com.sina.weibo.sdk.auth.AuthInfo;

public class WeiboUtils
{

	public static AuthInfo createAuthInfo()
	{
		String redirectUrl = ESConfig.getString( "opensocial", "appKey", "weibo", "redirect_url" );
		if( TextUtils.isEmpty( redirectUrl ) )
		{
			redirectUrl = "https://api.weibo.com/oauth2/default.html";
		}

		String scope = ESConfig.getString( "opensocial", "appKey", "weibo", "scope" );
		if( TextUtils.isEmpty( scope ) )
		{
			scope = "all";
		}

		return new AuthInfo( ESApplicationHelper.getContext(), getAppKey(), redirectUrl, scope );
	}

	public static String getAppKey()
	{
		return ESConfig.getString( "opensocial", "appKey", "weibo", "app_key" );
	}
}
