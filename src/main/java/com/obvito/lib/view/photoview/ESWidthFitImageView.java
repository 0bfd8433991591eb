/*
 * Sizes an image view to the full screen width with a height that keeps the loaded image's aspect
 * ratio. It resizes when the image info arrives and again when the final image is set, each time
 * before the superclass handler runs.
 */
package com.obvito.lib.view.photoview;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.obvito.lib.utils.DeviceUtils;
import com.obvito.lib.view.ESImageView;
import com.facebook.imagepipeline.image.ImageInfo;

public class ESWidthFitImageView extends ESImageView {
	public ESWidthFitImageView(Context context) {
		super(context);
	}

	public ESWidthFitImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ESWidthFitImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onImageSetInfo(String url, ImageInfo imageInfo) {
		adjustHeightToWidth(imageInfo.getWidth(), imageInfo.getHeight());
		super.onImageSetInfo(url, imageInfo);
	}

	@Override
	protected void onImageSet(String imageLink, ImageInfo imageInfo, Animatable animatable) {
		adjustHeightToWidth(imageInfo.getWidth(), imageInfo.getHeight());
		super.onImageSet(imageLink, imageInfo, animatable);
	}

	private void adjustHeightToWidth(int width, int height) {
		ViewGroup.LayoutParams params = getLayoutParams();
		params.width = DeviceUtils.getPhoneWidth(getContext());
		// Example: an 800x600 image on a 1080-pixel-wide screen gets 600/800*1080 = 810 pixels of
		// height. Layout params must already be set on the view.
		params.height = (int) ((float) height / (float) width * params.width);
		setLayoutParams(params);
	}
}
