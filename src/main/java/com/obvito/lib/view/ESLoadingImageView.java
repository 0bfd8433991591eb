/*
 * Shows an ESImageView with a progress indicator while it loads, and after a failure a refresh
 * view that reruns the same load when clicked. Each load goes through startLoading(), which sets
 * the visible state, registers a finished listener that remembers the loader and then runs it.
 * Corner radius and color from XML attributes are passed to the inner image view, together with a
 * fixed placeholder and center-crop scaling.
 */
package com.obvito.lib.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.obvito.lib.appbase.R;

/**
 * 具备加载、失败状态的图片显示
 * <p>
 * xml文件定义：
 * <pre>
 * <RelativeLayout
 *   xmlns:app="http://schemas.android.com/apk/res-auto"
 *   android:layout_width="match_parent"
 *   android:layout_height="wrap_content"
 *   android:layout_centerHorizontal="true"
 *   android:layout_centerVertical="true"
 *   android:background="@color/design_white_bg">
 *
 *        <com.obvito.lib.view.ESLoadingImageView
 *               android:id="@+id/product_images"
 *               android:layout_width="match_parent"
 *               android:layout_height="wrap_content"
 *               app:corner_radius="@dimen/margin_value" />
 *
 * </RelativeLayout>
 * </pre>
 */
public class ESLoadingImageView extends RelativeLayout {
    private final ESImageView imageView;
    private final View progressBar;
    private final View refreshView;

    public ESLoadingImageView(Context context) {
        this(context, null);
    }

    public ESLoadingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(getContext());
        // Inflates into this layout; the lookups below rely on the progressbar, refresh and
        // imageView ids it contains.
        inflater.inflate(R.layout.loading_image_view, this);

        progressBar = findViewById(R.id.progressbar);
        refreshView = findViewById(R.id.refresh);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageViewStyle);
        int cornerRadius = a.getDimensionPixelOffset(R.styleable.ImageViewStyle_corner_radius, 0);
        int cornerColor = a.getColor(R.styleable.ImageViewStyle_corner_color, context.getResources().getColor(R.color.design_white_bg));
        a.recycle();

        imageView = (ESImageView) findViewById(R.id.imageView);
        imageView.setCornerRadius(cornerRadius);
        imageView.setCornerColor(cornerColor);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        imageView.setPlaceholderImage(R.drawable.roundconner_imageview_bg);
    }

    /**
     * Success hides only the progress view; failure also shows the refresh view with a click
     * handler bound to the failed loader.
     */
    private void onLoadFinished(final Runnable loader, Throwable error) {
        progressBar.setVisibility(View.GONE);
        if (error != null) {
            refreshView.setVisibility(View.VISIBLE);
            refreshView.setOnClickListener(view -> retry(loader, view));
        }
    }

    private void loadRemote(String imageUrl) {
        imageView.setImageRemote(imageUrl);
    }

    private void loadRemoteWithLowRes(String imageUri, String imageUriLowerRes) {
        imageView.setImageRemote(imageUri, imageUriLowerRes);
    }

    private void retry(Runnable loader, View view) {
        startLoading(loader);
    }

    private void startLoading(final Runnable loader) {
        refreshView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        // The listener is replaced on each call, so only the latest load updates the views and its
        // loader is the one retried.
        imageView.setFinishedListener(error -> onLoadFinished(loader, error));

        // Runs after the listener is set, so a result delivered right away still reaches
        // onLoadFinished.
        loader.run();
    }

    public void loadImage(final String imageUrl) {
        startLoading(() -> loadRemote(imageUrl));
    }

    /**
     * As in ESImageView, this takes effect on the next load.
     */
    public void setCornerRadius(int cornerRadius) {
        imageView.setCornerRadius(cornerRadius);
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        imageView.setScaleType(scaleType);
    }

    /**
     * The second URI is the low-resolution preview.
     */
    public void loadImage(final String imageUri, final String imageUriFastReview) {
        startLoading(() -> loadRemoteWithLowRes(imageUri, imageUriFastReview));
    }
}
