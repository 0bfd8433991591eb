/*
 * Runs a modal save of one picture. onLoad sizes and binds an optional native ad, wires one close
 * control, then starts an ImageDownloader whose callback copies the cached file into the public
 * Pictures folder. The outcome is shown either in the ad panel after a short randomized wait with
 * a visible countdown, or as a toast followed by immediate dismissal. The downloader is kept in a
 * field so destroy can cancel it if the panel closes first.
 */
package com.obvito.pics.imageslide;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import ads.ui.AdViewHelper;

import com.bstoneinfo.pics.R;
import com.obvito.lib.ad.ESAdObject;
import com.obvito.lib.ad.ESNativeAdView;
import com.obvito.lib.app.ESConfig;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.panel.ESPanel;
import com.obvito.lib.utils.ESFileUtils;
import com.obvito.lib.utils.ESSingleMediaScanner;
import com.obvito.pics.data.ImageDownloader;
import com.obvito.pics.data.PictureItem;

import java.io.File;

class ImageSavePanel extends ESPanel {

    private final PictureItem data;

    private final Runnable onSaved;
    private ImageDownloader saver;
    private final TextView statusText, timerText;
    /**
     * Read once at construction; it selects the ad path in onLoad and the result path in
     * onSaveFinished.
     */
    private final boolean adEnabled;

    public ImageSavePanel(Context context, PictureItem data, Runnable saveFinishCallback) {
        super(context, R.layout.image_save_panel);
        // Back is disabled, so the panel closes only through the wired close control or the
        // countdown.
        setBackActionType(BackActionType.DISABLED);

        this.data = data;
        this.onSaved = saveFinishCallback;
        this.statusText = findViewById(R.id.tv_status);
        this.timerText = findViewById(R.id.tv_timer);

        adEnabled = ESAdObject.isAdEnable("native_imagesave");
    }

    private void showSaveResult(boolean ok) {
        findViewById(R.id.tv_info).setVisibility(View.VISIBLE);
        if (ok) {
            statusText.setText(R.string.imagesave_ad_saved);
        } else {
            statusText.setText(R.string.photo_browser_save_fail);
        }
        findViewById(com.obvito.lib.R.id.progressbar).setVisibility(View.GONE);
        findViewById(R.id.iv_status_ok).setVisibility(View.VISIBLE);
        timerText.setVisibility(View.VISIBLE);
        // Three ticks of 1100 ms each, then the panel dismisses itself.
        startCountdown(3);
    }

    private void onCloseClick(View view) {
        dismiss();
    }

    private void onCloseIconClick(View view) {
        dismiss();
    }

    private void onCloseButtonClick(View view) {
        dismiss();
    }

    /**
     * startTime is the earliest moment the result may be shown; onLoad passes the open time plus
     * 1000 ms when ads are on.
     */
    private void onSaveFinished(long startTime, File cachePath) {
        final boolean ok = saveToGallery(cachePath); // 保存到相册
        if (ok) {
            ESEventAnalyses.event("Photo_Save", "Event", "Saved");
            if (onSaved != null)
                onSaved.run();
        } else {
            // A null path is logged separately from a failed copy.
            ESEventAnalyses.event("Photo_Save", "Event", cachePath == null ? "PathEmpty" : "Failed");
        }

        if (adEnabled) {
            // 广告位显示保存结果提示
            long delay = startTime + (long) (Math.random() * 1000) - System.currentTimeMillis();
            if (delay < 10)
                delay = 10;
            post(() -> showSaveResult(ok), (int) delay);
        } else {
            Toast.makeText(getContext(), ok ? R.string.photo_browser_save : R.string.photo_browser_save_fail, Toast.LENGTH_LONG).show();
            // Zero dismisses at once, since the panel view is hidden when ads are off.
            startCountdown(0);
        }
    }

    private void countdownTick(int leftSeconds) {
        startCountdown(leftSeconds - 1);
    }

    /**
     * Returns false on a null path or a failed copy; on success the new file is announced to the
     * media store.
     */
    private boolean saveToGallery(File cachePath) {
        if (cachePath == null) return false;
        File root;
        // Falls back to the data directory when external storage is not mounted.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            root = Environment.getExternalStorageDirectory();
        } else {
            root = Environment.getDataDirectory();
        }
        if (!root.exists())
            root.mkdirs();

        String path = root.getAbsolutePath() + File.separator + Environment.DIRECTORY_PICTURES;
        File dir = new File(path);
        if (!dir.exists())
            dir.mkdirs();

        // The millisecond timestamp gives each save a distinct name of the form IMG_<millis>.jpg.
        final String imgPath = path + File.separator + "IMG_" + System.currentTimeMillis() + ".jpg";
        File galleryFile = new File(imgPath);

        boolean result = ESFileUtils.copyFile(cachePath, galleryFile);

        if (result) {
            // 通知媒体库扫描新保存的图片
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(galleryFile));
            getContext().sendBroadcast(intent);

            ESSingleMediaScanner api19mediaScanner = new ESSingleMediaScanner(getContext(), imgPath);
        }

        return result;
    }

    /**
     * Each call shows the remaining seconds and schedules countdownTick, which calls back with one
     * less; zero or below dismisses.
     */
    private void startCountdown(int requestSeconds) {
        if (requestSeconds <= 0) {
            dismiss();
            return;
        }
        timerText.setText(requestSeconds + "s");
        post(() -> countdownTick(requestSeconds), 1100);
    }

    @Override
    protected void destroy() {
        // Cancels a download that is still running when the panel is torn down.
        if (saver != null)
            saver.cancel();
        super.destroy();
    }

    @Override
    protected void onLoad() {
        super.onLoad();
        final long openTime;
        int type = 0;
        if (adEnabled) {
            openTime = System.currentTimeMillis() + 1000;
            // Picks which close control is wired below; stays 0 when ads are off.
            type = ESConfig.getInteger(1, "app.save_close_area");

            ESNativeAdView adContainerView = findViewById(R.id.ad_layout);

            ViewGroup.LayoutParams params = adContainerView.getLayoutParams();
            int screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
            // Keeps the ad area at 16:9 of the screen width, e.g. 1080 px wide gives 607 px tall.
            params.height = 9 * screenWidth / 16;
            adContainerView.setLayoutParams(params);

            adContainerView.setVisibility(View.VISIBLE);

            AdViewHelper.bindNativeAd(adContainerView, "native_imagesave", "native_imagesave_" + type, R.layout.image_native_ad, null);
        } else {
            openTime = System.currentTimeMillis();
            // The panel stays hidden; the outcome is reported only as a toast.
            getRootView().setVisibility(View.GONE);
        }

        // 0 uses the close layout, 2 the close icon, and any other value the close button.
        if (type == 0) {
            setOnClickListener(R.id.layout_close, this::onCloseClick);
        } else if (type == 2) {
            setOnClickListener(com.obvito.lib.R.id.iv_close, this::onCloseIconClick);
        } else {
            setOnClickListener(R.id.btn_close, this::onCloseButtonClick);
        }

        saver = new ImageDownloader(getContext(), adEnabled);
        // The callback carries openTime so onSaveFinished can time when the result appears.
        saver.download(data, cachePath -> onSaveFinished(openTime, cachePath));
    }
}
