package com.obvito.lib.ui.imagecropper.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obvito.lib.ui.imagecropper.cropper.cropwindow.CropOverlayView;

/**
 * Shows an image fitted to the view with a movable, resizable crop window over it, and cuts the
 * part of the image under the window.
 */
public class CropImageView extends FrameLayout {

    private final ImageView imageView;
    private final CropOverlayView overlayView;
    private Bitmap bitmap;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        overlayView = new CropOverlayView(context);
        addView(overlayView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Sets the image to crop; null clears it. The crop window is reset once the image is laid out.
     */
    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        imageView.setImageBitmap(bitmap);
        requestLayout();
        updateBitmapRect();
    }

    /**
     * With a fixed aspect ratio the crop window keeps the ratio given by setAspectRatio.
     */
    public void setFixedAspectRatio(boolean fixedAspectRatio) {
        overlayView.setFixedAspectRatio(fixedAspectRatio);
    }

    public void setAspectRatio(int aspectRatioX, int aspectRatioY) {
        overlayView.setAspectRatio(aspectRatioX, aspectRatioY);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateBitmapRect();
    }

    /**
     * Tells the overlay where the image is drawn, so the window stays on the image.
     */
    private void updateBitmapRect() {
        RectF rect = new RectF();
        if (bitmap != null && imageView.getDrawable() != null && imageView.getWidth() > 0 && imageView.getHeight() > 0) {
            rect.set(0, 0, imageView.getDrawable().getIntrinsicWidth(), imageView.getDrawable().getIntrinsicHeight());
            imageView.getImageMatrix().mapRect(rect);
            rect.offset(imageView.getLeft() + imageView.getPaddingLeft(), imageView.getTop() + imageView.getPaddingTop());
        }
        overlayView.setBitmapRect(rect);
    }

    /**
     * Cuts the part of the image under the crop window, at the image's own resolution.
     *
     * @return the new bitmap, or null if there is no image or the window is empty
     */
    public Bitmap getCroppedImage() {
        if (bitmap == null || bitmap.isRecycled() || imageView.getDrawable() == null) {
            return null;
        }
        RectF crop = overlayView.getCropRect();
        crop.offset(-(imageView.getLeft() + imageView.getPaddingLeft()), -(imageView.getTop() + imageView.getPaddingTop()));
        Matrix inverse = new Matrix();
        if (!imageView.getImageMatrix().invert(inverse)) {
            return null;
        }
        inverse.mapRect(crop);
        // The drawable's size can differ from the bitmap's pixels when their densities differ.
        float scaleX = (float) bitmap.getWidth() / imageView.getDrawable().getIntrinsicWidth();
        float scaleY = (float) bitmap.getHeight() / imageView.getDrawable().getIntrinsicHeight();
        crop.set(crop.left * scaleX, crop.top * scaleY, crop.right * scaleX, crop.bottom * scaleY);
        int x = Math.max(0, Math.round(crop.left));
        int y = Math.max(0, Math.round(crop.top));
        int width = Math.min(bitmap.getWidth(), Math.round(crop.right)) - x;
        int height = Math.min(bitmap.getHeight(), Math.round(crop.bottom)) - y;
        if (width <= 0 || height <= 0) {
            return null;
        }
        return Bitmap.createBitmap(bitmap, x, y, width, height);
    }
}
