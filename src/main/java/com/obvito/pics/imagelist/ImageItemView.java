/*
 * Shows one picture item inside a RelativeLayout that inflates an image, a progress view and a
 * refresh view. Both item setters go through bindItem, which hands all three views to a new
 * ImageLoader, so the loading and error display are driven by that loader. hideLoading hides the
 * two indicator views directly.
 */
package com.obvito.pics.imagelist;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bstoneinfo.pics.R;
import com.obvito.lib.view.ESImageView;
import com.obvito.pics.data.PictureItem;

import ads.ui.ImageLoader;

public class ImageItemView extends RelativeLayout {

    private final ESImageView imageView;
    private final View progressBar;
    private final View refreshView;

    public ImageItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Inflating with this as the root attaches the layout's children to this view, which the
        // findViewById calls below rely on.
        LayoutInflater.from(getContext()).inflate(R.layout.image_item_view, this);

        progressBar = findViewById(R.id.imageitemview_progressBar);
        refreshView = findViewById(R.id.imageitemview_refresh);
        imageView = findViewById(R.id.imageitemview_imageView);
    }

    /**
     * Every bind builds a fresh ImageLoader for the item. Animated items ask it to prefer the
     * full image; plain items do not.
     */
    private void bindItem(PictureItem item, boolean animated) {
        ImageLoader imageLoader = new ImageLoader(imageView, item);
        imageLoader.setPreferFullImage(animated);
        imageLoader.setLoadingView(progressBar);
        imageLoader.setErrorView(refreshView);
        imageLoader.load();
    }

    public void setAnimatedImageItem(PictureItem item) {
        bindItem(item, true);
    }

    /**
     * Hides both indicator views at once, whatever state the current loader left them in.
     */
    public void hideLoading() {
        refreshView.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
    }

    public void setImageItem(PictureItem item) {
        bindItem(item, false);
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        imageView.setScaleType(scaleType);
    }
}
