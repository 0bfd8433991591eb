/*
 * Resizes the view to the screen width and to a height that keeps the loaded image's aspect ratio.
 * It does this each time an intermediate or final image arrives, before the superclass handles
 * that image.
 */
package com.obvito.lib.ui.view.photoview;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.obvito.lib.utils.DeviceUtils;
import com.obvito.lib.view.ESImageView;
import com.facebook.imagepipeline.image.ImageInfo;

public class ESWidthFitImageView extends ESImageView
{
    public ESWidthFitImageView(Context context) {
        super(context);
    }

    public ESWidthFitImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ESWidthFitImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void adjustHeight(int viewWidth, int viewHeight) {
        ViewGroup.LayoutParams layoutParams = getLayoutParams();
        layoutParams.width = DeviceUtils.getPhoneWidth(getContext());
        // Example: an 800x600 image on a 1080-pixel-wide screen gives 600 / 800 * 1080 = 810
        // pixels high. The layout params must already be set, since they are read and changed in
        // place.
        layoutParams.height = (int) ((float) viewHeight / viewWidth * layoutParams.width);
        setLayoutParams(layoutParams);
    }

    @Override
    protected void onIntermediateImageSet(String id, ImageInfo imageInfo)
    {
        adjustHeight(imageInfo.getWidth(), imageInfo.getHeight());

        super.onIntermediateImageSet(id,imageInfo);
    }

    @Override
    protected void onImageSet(String id, ImageInfo imageInfo, Animatable animatable)
    {
        adjustHeight(imageInfo.getWidth(), imageInfo.getHeight());

        super.onImageSet(id, imageInfo, animatable);
    }
}
