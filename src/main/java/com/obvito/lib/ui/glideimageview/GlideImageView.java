/*
 * Image view that gets its clipping, border and press overlay from ShapeImageView and hands every
 * load to an ImageLoader bound to this view. Each load method delegates and returns this, so calls
 * can be chained. The circle variants switch the shape to circle before delegating, so the loaded
 * image is drawn masked as a circle. The progress variants take no URL and reload whatever URL the
 * loader currently reports.
 */
package com.obvito.lib.ui.glideimageview;

import android.content.Context;
import android.net.Uri;
import androidx.annotation.DrawableRes;
import android.util.AttributeSet;

import com.bumptech.glide.request.RequestOptions;
import com.obvito.lib.ui.glideimageview.progress.ProgressCallback;
import com.obvito.lib.ui.glideimageview.progress.ProgressListener;

public class GlideImageView extends ShapeImageView {

    /**
     * Created in the constructor; getImageLoader recreates it if it is null, so methods go through
     * the getter rather than this field.
     */
    private ImageLoader imageLoader;

    public GlideImageView(Context context) {
        this(context, null);
    }

    public GlideImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public GlideImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaint();
    }

    private void initPaint() {
        imageLoader = ImageLoader.create(this, null);
    }

    public ImageLoader getImageLoader() {
        if (imageLoader == null)
            imageLoader = ImageLoader.create(this, null);
        return imageLoader;
    }

    public String getImageUrl() {
        return getImageLoader().getImageUrl();
    }


    /**
     * Builds request options from the loader for the given placeholder id; nothing is loaded here.
     */
    public RequestOptions getPlaceholder(int placeHolder) {
        return getImageLoader().getPlaceholder(placeHolder);
    }

    public RequestOptions getFallback(int fallback) {
        return getImageLoader().getFallback(fallback);
    }

    public GlideImageView loadResource(int resId, RequestOptions options) {
        getImageLoader().loadResource(resId, options);
        return this;
    }

    public GlideImageView loadUri(Uri uri, RequestOptions options) {
        getImageLoader().loadUri(uri, options);
        return this;
    }

    public GlideImageView loadUrl(String url, RequestOptions options) {
        getImageLoader().loadUrl(url, options);
        return this;
    }

    public GlideImageView loadUrlWithPlaceholder(String url, int placeholderId) {
        getImageLoader().loadUrlWithPlaceholder(url, placeholderId);
        return this;
    }

    public GlideImageView loadResourceWithPlaceholder(@DrawableRes int resId, int placeholderId) {
        getImageLoader().loadResourceWithPlaceholder(resId, placeholderId);
        return this;
    }

    public GlideImageView loadUrlWithError(String url, int errorId) {
        getImageLoader().loadUrlWithError(url, errorId);
        return this;
    }

    public GlideImageView loadCircleUrl(String url, int placeholderId) {
        // The shape is set first, and setShapeType invalidates, so the image is clipped to a
        // circle as soon as it arrives.
        setShapeType(ShapeType.SHAPE_CIRCLE);
        getImageLoader().loadCircleUrl(url, placeholderId);
        return this;
    }

    public GlideImageView loadCircleResource(int resId, int placeholderId) {
        setShapeType(ShapeType.SHAPE_CIRCLE);
        getImageLoader().loadCircleResource(resId, placeholderId);
        return this;
    }

    public GlideImageView loadCircleUrlWithError(String url, int errorId) {
        setShapeType(ShapeType.SHAPE_CIRCLE);
        getImageLoader().loadCircleUrlWithError(url, errorId);
        return this;
    }

    public GlideImageView loadUrlWithProgressListener(ProgressListener progressListener) {
        // The URL comes from getImageUrl, so an earlier URL load must have set it for this call to
        // reload anything.
        getImageLoader().loadUrlWithProgressListener(getImageUrl(), progressListener);
        return this;
    }

    public GlideImageView loadUrlWithProgressCallback(ProgressCallback progressCallback) {
        // Same URL reuse as the listener variant, but reports through a callback.
        getImageLoader().loadUrlWithProgressCallback(getImageUrl(), progressCallback);
        return this;
    }
}
