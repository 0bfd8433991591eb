/*
 * Shows the picture row at the top of a slide cell. bind sizes the image view from the picture's
 * aspect ratio, shows optional source and title links, and starts an ImageLoader that hides the
 * load overlay once the image arrives. Image taps go to the abstract onImageTap, which
 * ImageSlideCell implements. Source and title taps log an event and open fromUrl in WebActivity.
 * boundItem holds the last bound item, so rebinding the same one does not restart the load.
 */
package com.obvito.pics.imageslide;

import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import ads.ui.ImageLoader;

import com.obvito.lib.R;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.ui.activity.ESFrameActivity;
import com.obvito.lib.view.ESImageView;
import com.obvito.lib.view.ESRecyclerView;
import com.obvito.pics.data.PictureItem;
import com.obvito.pics.main.WebActivity;

public abstract class ImageSlideCellMainViewHolder extends ESRecyclerView.ViewHolder<PictureItem> {

    private final ESImageView imageView;
    private final View loadLayout;
    private final View imageProgress;
    private final View imageRefresh;
    private final TextView sourceText;
    private final TextView titleText;
    private PictureItem boundItem;

    public ImageSlideCellMainViewHolder(@NonNull ViewGroup parent) {
        super(parent, com.bstoneinfo.pics.R.layout.photo_browse_cell_mainpart);
        imageView = (ESImageView) findViewById(R.id.imageView);
        imageView.setPlaceholderImage(R.color.design_grey_bg);
        imageView.setOnClickListener(this::onImageClick);
        loadLayout = findViewById(com.bstoneinfo.pics.R.id.load_layout);
        imageProgress = findViewById(com.bstoneinfo.pics.R.id.image_progressBar);
        imageRefresh = findViewById(com.bstoneinfo.pics.R.id.image_refresh);
        sourceText = (TextView) findViewById(com.bstoneinfo.pics.R.id.tv_source);
        titleText = (TextView) findViewById(R.id.tv_title);
    }

    private void onSourceClick(PictureItem data, View view) {
        openWebLink(data, "FromUrl");
    }

    private void onTitleClick(PictureItem data, View view) {
        openWebLink(data, "FromTitle");
    }


    protected abstract void onImageTap();

    private void onImageClick(View view) {
        onImageTap();
    }

    /**
     * The event is logged on every tap, but the web page opens only when the item has a non-empty
     * fromUrl. The holder's context is cast to ESFrameActivity for WebActivity.open.
     */
    private void openWebLink(PictureItem data, String type) {
        ESEventAnalyses.event("Browse_Slide", "OpenWebLink", type);

        if (data != null && !TextUtils.isEmpty(data.fromUrl)) {
            WebActivity.open((ESFrameActivity) getContext(), data.fromUrl, data.title, "banner_imageslide", "link", data.getThumbUrl(), "PhotoWebShare");
        }
    }

    @Override
    protected void bind(int position, PictureItem data) {
        // A rebind of the same item (the rows below changed) keeps the loaded image; another item
        // is bound afresh.
        if (boundItem == data) return;
        boundItem = data;

        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
        // The image fills the screen width at the picture's aspect ratio, capped at 1.5 screen
        // heights. Example: on a 1080x2340 screen, an 800x1200 picture gets 1080 * 1200 / 800 =
        // 1620, under the 3510 cap. A 500x5000 picture would get 10800 and is capped to 3510. An
        // unknown size gives a square widthPixels tall.
        if (data.width > 0 && data.height > 0) {
            layoutParams.height = metrics.widthPixels * data.height / data.width;
            if (layoutParams.height > metrics.heightPixels * 3 / 2) {
                layoutParams.height = metrics.heightPixels * 3 / 2;
            }
        } else {
            layoutParams.height = metrics.widthPixels;
        }
        imageView.setLayoutParams(layoutParams);
        imageView.setBackgroundResource(R.color.design_grey_bg);

        if (!TextUtils.isEmpty(data.fromUrl)) {
            sourceText.setVisibility(View.VISIBLE);
            // The source label is the resource prefix followed directly by the URL.
            sourceText.setText(getContext().getString(com.bstoneinfo.pics.R.string.image_cell_source) + data.fromUrl);
            sourceText.setOnClickListener(v -> onSourceClick(data, v));
        } else {
            sourceText.setVisibility(View.GONE);
        }
        if (!TextUtils.isEmpty(data.title)) {
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(data.title);
            titleText.setOnClickListener(v -> onTitleClick(data, v));
        } else {
            titleText.setVisibility(View.GONE);
        }

        // The load overlay stays until the loader reports loaded. The full image is preferred, and
        // the progress and error views are handed to the loader.
        loadLayout.setVisibility(View.VISIBLE);
        ImageLoader imageLoader = new ImageLoader(imageView, data) {
            @Override
            protected void onLoaded() {
                loadLayout.setVisibility(View.GONE);
            }
        };
        imageLoader.setPreferFullImage(true);
        imageLoader.setLoadingView(imageProgress);
        imageLoader.setErrorView(imageRefresh);
        imageLoader.load();
    }
}
