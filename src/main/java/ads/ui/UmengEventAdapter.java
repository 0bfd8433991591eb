/*
 * Sends analytics events and error reports to MobclickAgent after initializing UMConfigure with a
 * key read from the UMENG_MESSAGE_SECRET manifest metadata. init must run first, because it stores
 * the context that every other method passes along.
 */
package ads.ui;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.obvito.lib.app.ESEventAnalyses;
import com.umeng.analytics.MobclickAgent;
import com.umeng.commonsdk.UMConfigure;

import java.util.Map;

public class UmengEventAdapter implements ESEventAnalyses.EventAdapter {

	private Context context;

	@Override
	public void init(Context context) {
		this.context = context;
		// If the package lookup throws NameNotFoundException, init still goes ahead with an empty
		// key.
		String umengKey = "";
		try {
			ApplicationInfo app = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			Bundle metaData = app.metaData;
			umengKey = metaData.getString("UMENG_MESSAGE_SECRET");
		} catch (PackageManager.NameNotFoundException e) {
			umengKey = "";
			String str = "Umeng key not found !!! " + e.getMessage();
		}
		UMConfigure.init(context, UMConfigure.DEVICE_TYPE_PHONE, umengKey);
		// Page views are collected automatically rather than through manual page calls.
		MobclickAgent.setPageCollectionMode(MobclickAgent.PageMode.AUTO);
	}

	@Override
	public void logEvent(String key, Map<String, String> keyValues) {
		// A null map selects the key-only onEvent overload.
		if (keyValues == null) {
			MobclickAgent.onEvent(context, key);
		} else {
			MobclickAgent.onEvent(context, key, keyValues);
		}
	}

	@Override
	public void reportError(String error) {
		MobclickAgent.reportError(context, error);
	}

	@Override
	public void reportError(Throwable ex) {
		MobclickAgent.reportError(context, ex);
	}

}
