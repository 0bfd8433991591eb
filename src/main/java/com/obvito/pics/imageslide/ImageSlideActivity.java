/*
 * Runs the full-screen picture slider. start() puts the data source and list into
 * SlideDataHolder's static fields and sends position and options as intent extras. onCreate reads
 * them back into an ImageSlideFrame, and onBeforeFinish returns the data position of the slide
 * last shown. If the holder reports unset at creation, the activity opens MainActivity and
 * finishes instead. Creation also starts a folder sync and ad preloading, and destruction asks the
 * favorites source to upload anything pending.
 */
package com.obvito.pics.imageslide;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import app.pic.sync.FavoriteDataSource;
import app.pic.sync.FolderSyncManager;

import com.obvito.lib.activity.ESActivity;
import com.obvito.lib.ad.ESNativeAdView;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.data.ESDataSource;
import com.obvito.lib.ui.activity.ESFrameActivity;
import com.obvito.pics.data.PictureItem;
import com.obvito.pics.main.MainActivity;

import java.util.List;

public class ImageSlideActivity extends ESFrameActivity {

    private ImageSlideFrame presenter;

    public static void start(ESActivity context, ESDataSource<PictureItem> dataSource, List<PictureItem> dataList, int position, boolean addExtendedSearch, int reportPlacement, String source, ESActivity.ActivityResultListener listener) {
        // The source and list travel through static fields, not the intent, so they must be set
        // before the activity is created; onCreate checks isUnset for the case where they are
        // missing.
        SlideDataHolder.dataSource = dataSource;
        SlideDataHolder.dataList = dataList;

        Intent intent = new Intent(ESApplicationHelper.getContext(), ImageSlideActivity.class);
        intent.putExtra("position", position);
        intent.putExtra("addExtendedSearch", addExtendedSearch);
        intent.putExtra("reportPlacement", reportPlacement);
        intent.putExtra("source", source);
        context.startActivityForResult(intent, listener);
    }

    @Override
    protected void onBeforeFinish() {
        if (presenter != null) {
            Intent intent = new Intent();
            // getCurrentIndex is a slide index; toDataPosition maps it back to a position in the
            // data, which the caller's listener receives under the "position" extra. The extra is
            // sent with RESULT_CANCELED.
            intent.putExtra("position", presenter.toDataPosition(presenter.getCurrentIndex()));
            setResult(RESULT_CANCELED, intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no slide data there is nothing to show, so the main screen is opened and this
        // activity ends before any views are set up.
        if (SlideDataHolder.isUnset()) {
            MainActivity.launch(ImageSlideActivity.this);
            finish();
            return;
        }

        // On API 23 and later, the content is laid out behind a transparent status bar instead of
        // a translucent one.
        if (Build.VERSION.SDK_INT >= 23) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }

        int position = getIntent().getIntExtra("position", 0);
        int reportPlacement = getIntent().getIntExtra("reportPlacement", 0);
        boolean addExtendedSearch = getIntent().getBooleanExtra("addExtendedSearch", false);
        String source = getIntent().getStringExtra("source");

        presenter = new ImageSlideFrame(this, position, reportPlacement, addExtendedSearch, source);
        attachFrame(presenter);

        FolderSyncManager.INSTANCE.syncFolders();

        ESNativeAdView.preload(this, "native_imagesave");

        int width = getResources().getDisplayMetrics().widthPixels;
        // The ad image size is full width at a 9:16 portrait ratio, multiplied before dividing,
        // e.g. width 1080 gives 1080 * 16 / 9 = 1920.
        ESNativeAdView.setImageSize("native_imageslide", width, width * 16 / 9);
    }

    @Override
    protected void onDestroy() {
        FavoriteDataSource.INSTANCE.uploadIfPending();
        super.onDestroy();
    }
}
