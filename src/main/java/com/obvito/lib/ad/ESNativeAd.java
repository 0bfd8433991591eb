/*
 * Base class for vendor native ads. It stores the items a load produced, a loadCount from config
 * that defaults to 1, and an optional image size. It also reads the vendor's configured type,
 * which tells the native loader whether the items are custom and need their images downloaded
 * before caching.
 */
package com.obvito.lib.ad;

import android.app.Activity;
import android.text.TextUtils;

import com.obvito.lib.ad.internal.AdConfig;

import java.util.ArrayList;
import java.util.List;

public abstract class ESNativeAd extends ESAdObject {
	public static final String TYPE_BANNER = "banner";
	public static final String TYPE_EXPRESS = "express";
	public static final String TYPE_VIDEO = "video";
	public static final String TYPE_CUSTOM = "custom";

	private int imageWidth;
	private int imageHeight;
	protected final List<ESNativeAdItem> adItems = new ArrayList<>();
	protected final int loadCount;

	protected ESNativeAd(Activity activity, String placementId) {
		super(activity, placementId);

		loadCount = AdConfig.getInteger(1, "placement", placementId, "loadCount");
	}

	public void setImageSize(int width, int height) {
		imageWidth = width;
		imageHeight = height;
	}

	protected int getImageHeigt() {
		// Without a set height, the height follows 16:9 of the width; for example, width 1080
		// gives 1080*9/16 = 607 after integer division.
		return (imageHeight > 0) ? imageHeight : getImageWidth() * 9 / 16;
	}

	protected int getImageWidth() {
		// A width of zero or less falls back to the screen width in pixels.
		return (imageWidth > 0) ? imageWidth : activity.getResources().getDisplayMetrics().widthPixels;
	}

	public List<ESNativeAdItem> getAdItems() {
		return adItems;
	}

	/**
	 * 获取广告类型
	 *
	 * @return 返回广告类型
	 * TYPE_CUSTOM : 自定义广告
	 */
	public String getType() {
		String type = AdConfig.getString("placement", placementName, "vendor", vendorName, "type");
		// A missing or empty configured type counts as custom.
		return TextUtils.isEmpty(type) ? TYPE_CUSTOM : type;
	}

	public boolean isCustom() {
		return TextUtils.equals(getType(), TYPE_CUSTOM);
	}
}
