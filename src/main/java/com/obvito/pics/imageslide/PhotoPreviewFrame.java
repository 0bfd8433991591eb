/*
 * Shows one picture full screen with a light status bar, loading the full image in preference to
 * its thumbnail, and closes on any tap on the photo; destroy restores the dark status bar.
 */
package com.obvito.pics.imageslide;

import android.content.Context;
import android.view.View;

import ads.ui.ImageLoader;

import com.bstoneinfo.pics.R;
import com.obvito.lib.ui.frame.ESFrame;
import com.obvito.lib.utils.StatusBarUtils;
import com.obvito.lib.view.photoview.ESPhotoView;
import com.obvito.pics.data.PictureItem;

public class PhotoPreviewFrame extends ESFrame {

    private PictureItem photoData;
    private ESPhotoView photoView;

    public PhotoPreviewFrame(Context context, PictureItem item) {
        super(context, R.layout.photo_preview_frame);
        this.photoData = item;
    }

    private void onPhotoTap(View view, float x, float y) {
        // Any tap closes the frame, whatever the coordinates.
        dismiss();
    }

    @Override
    protected void destroy() {
        super.destroy();

        // 恢复状态栏深色模式
        StatusBarUtils.setDarkMode(getActivity());
    }

    @Override
    protected void onLoad() {
        super.onLoad();

        // Paired with the setDarkMode call in destroy.
        StatusBarUtils.setLightMode(getActivity());
        photoView = findViewById(R.id.photo_view);
        photoView.setOnViewTapListener((view, x, y) -> {
            onPhotoTap(view, x, y);
        });
        ImageLoader loader = new ImageLoader(photoView, photoData);
        // Loads the full image in preference to the thumbnail.
        loader.setPreferFullImage(true);
        loader.load();
    }
}
