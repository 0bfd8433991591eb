/*
 * Loads a picture into an ESImageView through a chain of fallback sources, showing an optional
 * loading view while it works and an optional error view with retry once every source fails. The
 * full-side chain tries the remote url, then the medium file, and then crosses over once to the
 * thumbnail url and the low file. The thumbnail-side chain runs the same steps from the other end.
 * Four static sets, shared by all instances and keyed by the picture's url path, remember what
 * worked, so later loads of the same picture skip a failed remote url or start on the side that
 * last displayed it. Subclasses hook onLoaded and onFallbackShown.
 */
package ads.ui;

import android.text.TextUtils;
import android.view.View;

import androidx.collection.ArraySet;

import com.obvito.lib.view.ESImageView;
import com.obvito.pics.data.PictureApi;
import com.obvito.pics.data.PictureItem;

import java.util.Set;

public class ImageLoader {
	
	/**
	 * Holds paths whose medium file loaded while a url was set, which means the remote url had
	 * failed; loadHd then goes straight to the medium file. The shown code only ever adds entries.
	 */
	private static final Set<String> mediumLoadedKeys = new ArraySet<>();
	/**
	 * Plays the same role on the thumbnail side. It also makes loadHd pass the low file instead of
	 * the thumbnail as the second source when preferFullImage is set.
	 */
	private static final Set<String> lowFileLoadedKeys = new ArraySet<>();
	/**
	 * Holds paths where the full side displayed after a cross-over from the thumbnail side; load
	 * then starts those on the full side, with cross-over turned off.
	 */
	private static final Set<String> fullShownKeys = new ArraySet<>();
	/**
	 * Mirrors fullShownKeys: these paths start on the thumbnail side even when the full side is
	 * preferred.
	 */
	private static final Set<String> thumbShownKeys = new ArraySet<>();
	
	private final ESImageView imageView;
	private final PictureItem source;
	
	private View loadingView;
	private View errorView;
	/**
	 * When true, load takes the full-side chain whatever the GIF flags say.
	 */
	private boolean preferFullImage;
	
	public ImageLoader(ESImageView imageView, String thumbUrl, String url) {
		this.imageView = imageView;
		this.source = new PictureItem(thumbUrl, url);
	}
	
    public ImageLoader(ESImageView imageView, PictureItem item) {
        this.imageView = imageView;
        this.source = item;
    }
	
	public ImageLoader setPreferFullImage(boolean prefer) {
		this.preferFullImage = prefer;
		return this;
	}
	
	public ImageLoader setLoadingView(View loadingView) {
		this.loadingView = loadingView;
		return this;
	}
	
	public ImageLoader setErrorView(View errorView) {
		this.errorView = errorView;
		return this;
	}
	
	public void load() {
		if (loadingView != null) {
			loadingView.setVisibility(View.VISIBLE);
		}
		if (errorView != null) {
			errorView.setVisibility(View.GONE);
		}
		
		// Evaluated as preferFullImage || (!thumbGif && urlGif). That branch tries HD first; the
		// other branch tries the thumbnail first.
		if (preferFullImage || !source.isThumbGif() && source.isUrlGif()) {
			// With allowCrossOver false, a picture known to show only from the thumbnail side ends
			// on the error view instead of crossing back.
			if (thumbShownKeys.contains(source.getUrlPath())) {
				loadThumb(false, this::retryThumb, false);
			} else {
				loadHd(true, this::retryFull, false);
			}
		} else {
			if (fullShownKeys.contains(source.getUrlPath())) {
				loadHd(false, this::retryMain, false);
			} else {
				// Example: a first load of a non-GIF picture with no recorded keys lands here. It
				// tries the thumbnail url, then the low file, then posts a cross-over to the url
				// and the medium file, and finally shows the error view.
				loadThumb(true, this::retryLoad, false);
			}
		}
	}
	
	/**
	 * All four retry methods rerun load, which re-reads the static sets, so a retry can take a
	 * different branch than the first attempt.
	 */
	private void retryLoad() {
		load();
	}
	
	private void retryMain() {
		load();
	}
	
	private void retryFull() {
		load();
	}
	
	private void retryThumb() {
		load();
	}
	
	private void crossOverToHd(Runnable onFail) { //默认
		loadHd(false, onFail, true);
	}

	private void loadHd(boolean allowCrossOver, Runnable onFail, boolean crossedOver) { //高清
		// An empty url, or a medium file already known to work, skips the remote request.
		if (TextUtils.isEmpty(source.getUrl()) || mediumLoadedKeys.contains(source.getUrlPath())) {
			loadMediumFile(allowCrossOver, onFail, crossedOver);
			return;
		}
		imageView.setFinishedListener(error -> onHdFinished(crossedOver, allowCrossOver, onFail, error));
		// Only with preferFullImage is a second, lower-quality source handed to setImageRemote.
		if (preferFullImage) {
			String fallback = lowFileLoadedKeys.contains(source.getUrlPath()) ? source.getLowFileUrl() : source.getThumbUrl();
			imageView.setImageRemote(source.getUrl(), fallback);
		} else {
			imageView.setImageRemote(source.getUrl());
		}
	}

	private void loadMediumFile(boolean allowCrossOver, Runnable onFail, boolean crossedOver) { //大图
		String path = source.getMediumFileUrl();
		// isUrlOnServer also ends the full side here, just like a missing medium path.
		if (TextUtils.isEmpty(path) || source.isUrlOnServer()) {
			showFallbackLarge(allowCrossOver, onFail);
			return;
		}
		imageView.setFinishedListener(error -> onMediumFileFinished(crossedOver, allowCrossOver, onFail, error));
		imageView.setImageRemote(path);
	}
	
	private void crossOverToThumb(Runnable onFail) {
		loadThumb(false, onFail, true);
	}

	private void loadThumb(boolean allowCrossOver, Runnable onFail, boolean crossedOver) { //缩略图
		// An empty thumbnail url, or a low file already known to work, skips the remote thumbnail
		// request.
		if (TextUtils.isEmpty(source.getThumbUrl()) || lowFileLoadedKeys.contains(source.getUrlPath())) {
			loadLowFile(allowCrossOver, onFail, crossedOver);
			return;
		}
		imageView.setFinishedListener(error -> onThumbFinished(crossedOver, allowCrossOver, onFail, error));
		imageView.setImageRemote(source.getThumbUrl());
	}

	private void loadLowFile(boolean allowCrossOver, Runnable onFail, boolean crossedOver) {
		String path = source.getLowFileUrl();
		if (TextUtils.isEmpty(path) || source.isThumbOnServer()) {
			showFallbackThumb(allowCrossOver, onFail);
			return;
		}
		imageView.setFinishedListener(error -> onLowFileFinished(crossedOver, allowCrossOver, onFail, error));
		imageView.setImageRemote(path);
	}

	/**
	 * When the flag is true, the chain crosses over once into the thumbnail sources with
	 * crossedOver=true. That second pass passes false, so it ends on the error view instead of looping.
	 * The call is posted to the view's queue rather than made inside the finished callback.
	 */
	private void showFallbackLarge(boolean allowCrossOver, Runnable onFail) {
		if (allowCrossOver) {
			imageView.post(() -> crossOverToThumb(onFail));
		} else {
			if (loadingView != null) {
				loadingView.setVisibility(View.GONE);
			}
			if (errorView != null) {
				errorView.setVisibility(View.VISIBLE);
				errorView.setOnClickListener(view -> onFail.run());
			}
			onFallbackShown();
		}
	}

	private void showFallbackThumb(boolean allowCrossOver, Runnable onFail) {
		if (allowCrossOver) {
			imageView.post(() -> crossOverToHd(onFail));
		} else {
			if (loadingView != null) {
				loadingView.setVisibility(View.GONE);
			}
			if (errorView != null) {
				errorView.setVisibility(View.VISIBLE);
				errorView.setOnClickListener(view -> onFail.run());
			}
			onFallbackShown();
		}
	}

	/**
	 * Runs only when the chain ends with no image, after the error view is set up; it is empty
	 * here and can be overridden.
	 */
	protected void onFallbackShown() {
		
	}
	
	private void onHdFinished(boolean crossedOver, boolean allowCrossOver, Runnable onFail, Throwable error) {
		if (error == null) {
			if (loadingView != null) {
				loadingView.setVisibility(View.GONE);
			}
			// markProcessed gets true in the full-side handlers and false in the thumbnail ones,
			// plus whether the view ended up animated.
			source.markProcessed(true, imageView.isAnimation());
			if (crossedOver) {
				fullShownKeys.add(source.getUrlPath());
			}
			onLoaded();
		} else {
			// A failed remote url is reported before the chain moves to the medium file on the
			// same side.
			PictureApi.reportInvalidStandard(source.getUrlPath());
			loadMediumFile(allowCrossOver, onFail, crossedOver);
		}
	}
	
	private void onMediumFileFinished(boolean crossedOver, boolean allowCrossOver, Runnable onFail, Throwable error) {
		if (error == null) {
			if (loadingView != null) {
				loadingView.setVisibility(View.GONE);
			}
			source.markProcessed(true, imageView.isAnimation());
			if (crossedOver) {
				fullShownKeys.add(source.getUrlPath());
			}
			// The path is recorded only when a remote url exists, so pictures without a url never
			// enter mediumLoadedKeys.
			if (!TextUtils.isEmpty(source.getUrl()) && !mediumLoadedKeys.contains(source.getUrlPath())) {
				mediumLoadedKeys.add(source.getUrlPath());
			}
			onLoaded();
		} else {
			showFallbackLarge(allowCrossOver, onFail);
		}
	}

	private void onLowFileFinished(boolean crossedOver, boolean allowCrossOver, Runnable onFail, Throwable error) {
		if (error == null) {
			if (loadingView != null) {
				loadingView.setVisibility(View.GONE);
			}
			source.markProcessed(false, imageView.isAnimation());
			if (crossedOver) {
				thumbShownKeys.add(source.getUrlPath());
			}
			if (!TextUtils.isEmpty(source.getThumbUrl()) && !lowFileLoadedKeys.contains(source.getUrlPath())) {
				lowFileLoadedKeys.add(source.getUrlPath());
			}
			onLoaded();
		} else {
			showFallbackThumb(allowCrossOver, onFail);
		}
	}

	private void onThumbFinished(boolean crossedOver, boolean allowCrossOver, Runnable onFail, Throwable error) {
		if (error == null) {
			if (loadingView != null) {
				loadingView.setVisibility(View.GONE);
			}
			source.markProcessed(false, imageView.isAnimation());
			if (crossedOver) {
				thumbShownKeys.add(source.getUrlPath());
			}
			onLoaded();
		} else {
			// A failed thumbnail url is reported before the chain moves to the low file on the
			// same side.
			PictureApi.reportInvalidThumbnail(source.getUrlPath());
			loadLowFile(allowCrossOver, onFail, crossedOver);
		}
	}
	
	/**
	 * Runs once an image from any source is shown; empty here and can be overridden.
	 */
	protected void onLoaded() {
		
	}
}
