package ads.ui;

import android.text.TextUtils;
import android.view.View;

import androidx.collection.ArraySet;

import com.obvito.lib.view.ESImageView;
import com.obvito.pics.data.PictureApi;
import com.obvito.pics.data.PictureItem;

import java.util.Set;

/**
 * Loads a PictureItem into an ESImageView and falls back through several sources. The static key
 * sets are shared by every instance and keyed by url path. They let later loads skip sources that
 * already failed over, or jump straight to the source that worked.
 */
public class ImageLoader {
	
	private static final Set<String> hdLoadedKeys = new ArraySet<>();
	private static final Set<String> thumbLoadedKeys = new ArraySet<>();
	private static final Set<String> fullShownKeys = new ArraySet<>();
	private static final Set<String> cachedKeys = new ArraySet<>();
	
	private final ESImageView imageView;
	private final PictureItem source;
	
	private View loadingView;
	private View errorView;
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
			if (cachedKeys.contains(source.getUrlPath())) {
				loadThumb(false, this::retryThumb, false);
			} else {
				loadHd(true, this::retryFull, false);
			}
		} else {
			if (fullShownKeys.contains(source.getUrlPath())) {
				loadHd(false, this::retryMain, false);
			} else {
				loadThumb(true, this::retryLoad, false);
			}
		}
	}
	
	/**
	 * All four retry callbacks restart load() from the beginning, which shows the loading view
	 * again and hides the error view.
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
	
	private void loadDefault(Runnable onFail) { //默认
		loadHd(false, onFail, true);
	}

	private void loadHd(boolean saveCache, Runnable onFail, boolean turn) { //高清
		// Once the medium file has loaded for this path, later loads skip the HD url.
		if (TextUtils.isEmpty(source.getUrl()) || hdLoadedKeys.contains(source.getUrlPath())) {
			loadLarge(saveCache, onFail, turn);
			return;
		}
		// The listener is replaced on every attempt, so only the latest request drives the chain.
		imageView.setFinishedListener(error -> onHdFinished(turn, saveCache, onFail, error));
		if (preferFullImage) {
			// The second argument is the low file url once that file has loaded before, and the
			// thumbnail url otherwise.
			String fallback = thumbLoadedKeys.contains(source.getUrlPath()) ? source.getLowFileUrl() : source.getThumbUrl();
			imageView.setImageRemote(source.getUrl(), fallback);
		} else {
			imageView.setImageRemote(source.getUrl());
		}
	}

	private void loadLarge(boolean saveCache, Runnable onFail, boolean turn) { //大图
		String path = source.getMediumFileUrl();
		if (TextUtils.isEmpty(path) || source.isUrlOnServer()) {
			showFallbackLarge(saveCache, onFail);
			return;
		}
		imageView.setFinishedListener(error -> onFullFinished(turn, saveCache, onFail, error));
		imageView.setImageRemote(path);
	}
	
	private void loadFull(Runnable onFail) {
		loadThumb(false, onFail, true);
	}

	private void loadThumb(boolean cache, Runnable onFail, boolean turn) { //缩略图
		// Once the low file has loaded for this path, later loads skip the thumbnail url.
		if (TextUtils.isEmpty(source.getThumbUrl()) || thumbLoadedKeys.contains(source.getUrlPath())) {
			loadMedium(cache, onFail, turn);
			return;
		}
		imageView.setFinishedListener(error -> onFallbackFinished(turn, cache, onFail, error));
		imageView.setImageRemote(source.getThumbUrl());
	}

	private void loadMedium(boolean cache, Runnable onFail, boolean turn) {
		String path = source.getLowFileUrl();
		if (TextUtils.isEmpty(path) || source.isThumbOnServer()) {
			showFallbackThumb(cache, onFail);
			return;
		}
		imageView.setFinishedListener(error -> onThumbFinished(turn, cache, onFail, error));
		imageView.setImageRemote(path);
	}

	/**
	 * When the flag is true, the chain crosses over once into the thumbnail sources with
	 * turn=true. That second pass passes false, so it ends on the error view instead of looping.
	 * The call is posted to the view's queue rather than made inside the finished callback.
	 */
	private void showFallbackLarge(boolean turn, Runnable onFail) {
		if (turn) {
			imageView.post(() -> loadFull(onFail));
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
	 * Mirror of showFallbackLarge. A true flag crosses over once to the HD sources.
	 */
	private void showFallbackThumb(boolean turn, Runnable onFail) {
		if (turn) {
			imageView.post(() -> loadDefault(onFail));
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
	 * Subclass hook, called when every source has failed.
	 */
	protected void onFallbackShown() {
		
	}
	
	private void onHdFinished(boolean turn, boolean saveFullCache, Runnable onFail, Throwable error) {
		if (error == null) {
			if (loadingView != null) {
				loadingView.setVisibility(View.GONE);
			}
			source.markProcessed(true, imageView.isAnimation());
			if (turn) {
				// Only a success on the crossover pass records the path. After that, load() on the
				// thumbnail-first branch goes straight to HD.
				fullShownKeys.add(source.getUrlPath());
			}
			onLoaded();
		} else {
			PictureApi.reportInvalidStandard(source.getUrlPath());
			loadLarge(saveFullCache, onFail, turn);
		}
	}
	
	private void onFullFinished(boolean turn, boolean saveFullCache, Runnable onFail, Throwable error) {
		if (error == null) {
			if (loadingView != null) {
				loadingView.setVisibility(View.GONE);
			}
			source.markProcessed(true, imageView.isAnimation());
			if (turn) {
				fullShownKeys.add(source.getUrlPath());
			}
			if (!TextUtils.isEmpty(source.getUrl()) && !hdLoadedKeys.contains(source.getUrlPath())) {
				hdLoadedKeys.add(source.getUrlPath());
			}
			onLoaded();
		} else {
			showFallbackLarge(saveFullCache, onFail);
		}
	}

	private void onThumbFinished(boolean turn, boolean saveThumbCache, Runnable onFail, Throwable error) {
		if (error == null) {
			if (loadingView != null) {
				loadingView.setVisibility(View.GONE);
			}
			// false marks a thumbnail-level result. The HD and medium paths pass true.
			source.markProcessed(false, imageView.isAnimation());
			if (turn) {
				// Only a success on the crossover pass records the path. After that, load() on the
				// HD-first branch goes straight to the thumbnail.
				cachedKeys.add(source.getUrlPath());
			}
			if (!TextUtils.isEmpty(source.getThumbUrl()) && !thumbLoadedKeys.contains(source.getUrlPath())) {
				thumbLoadedKeys.add(source.getUrlPath());
			}
			onLoaded();
		} else {
			showFallbackThumb(saveThumbCache, onFail);
		}
	}

	private void onFallbackFinished(boolean turn, boolean saveThumbCache, Runnable onFail, Throwable error) {
		if (error == null) {
			if (loadingView != null) {
				loadingView.setVisibility(View.GONE);
			}
			source.markProcessed(false, imageView.isAnimation());
			if (turn) {
				cachedKeys.add(source.getUrlPath());
			}
			onLoaded();
		} else {
			// The bad thumbnail is reported before falling back to the low file.
			PictureApi.reportInvalidThumbnail(source.getUrlPath());
			loadMedium(saveThumbCache, onFail, turn);
		}
	}
	
	/**
	 * Subclass hook, called once some source has loaded.
	 */
	protected void onLoaded() {
		
	}
}
