/*
 * Builds one page of the slider as a vertical RecyclerView. The first row is the picture itself,
 * followed by rows built from the picture's cached brief (favorite users or folders, then tags),
 * or by a loading or retry row. loadContent resets the cell for each item and takes one of three
 * paths. A null or load-more item shows data progress or refresh, a NativeAdPicture loads a
 * full-screen native ad in place of the list, and any other picture builds the rows. At most one
 * PictureBriefCache listener is held at a time and is removed on reload and destroy. A countdown
 * can block paging in the frame until it reaches zero.
 */
package com.obvito.pics.imageslide;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ads.ui.AdViewHelper;

import com.bstoneinfo.pics.R;
import com.obvito.lib.ad.ESAdListener;
import com.obvito.lib.ad.ESNativeAdView;
import com.obvito.lib.app.ESConfig;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.ui.cell.ESCell;
import com.obvito.lib.utils.ESTimer;
import com.obvito.lib.utils.ESUtils;
import com.obvito.lib.view.ESImageView;
import com.obvito.lib.view.ESRecyclerView;
import com.obvito.pics.app.AppAdInfo;
import com.obvito.pics.data.NativeAdPicture;
import com.obvito.pics.data.PictureData;
import com.obvito.pics.data.PictureItem;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class ImageSlideCell extends ESCell<PictureItem> {

    final ImageSlideFrame presenter;

    final RecyclerView recyclerView;

    final ESRecyclerView.Adapter adapter;
    private final LinearLayoutManager layoutManager;

    /**
     * Adapter positions of the favorite-info row, or -1 when there is none. When folders exist,
     * both fields hold the same index, since a single FolderFavoriteInfo row covers both.
     */
    private int userPosition = -1;
    private int folderPosition = -1;
    /**
     * Once set, logExposure returns at once. loadContent resets the positions but not this flag.
     */
    private boolean exposureLogged;

    private final TextView timerText;
    boolean hasAd;
    private final RelativeLayout adContainer;
    private final ESNativeAdView adView;

    private final View dataProgress;
    private final View dataRefresh;

    final View imageProgress;
    final View imageRefresh;

    /**
     * Read from config "ads.slide_ad_close" with default -1. A negative value hides the close
     * layout. 2 uses the library's iv_close, 1 uses btn_close, and any other value makes
     * layout_close itself the button.
     */
    private final int closeStyle;
    /**
     * Once true, startCountdown ignores every later call for this cell.
     */
    private boolean countdownFinished;
    private ESTimer countdownTimer;
    private PictureBriefCache.LoadListener dataListener;

    public ImageSlideCell(ImageSlideFrame presenter) {
        super(presenter, R.layout.photo_browse_cell);
        this.presenter = presenter;

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new ESRecyclerView.Adapter();
        // The adapter picks a holder by the class of each appended object: the PictureItem becomes
        // the main image row, LoadingItem a spinner row, FailureItem a retry row, and the info and
        // tag classes their own rows.
        adapter.addViewHolderCreator(PictureItem.class, this::createMainHolder);
        adapter.addViewHolderCreator(LoadingItem.class, LoadingViewHolder::new);
        adapter.addViewHolderCreator(FailureItem.class, this::createRefreshHolder);
        adapter.addViewHolderCreator(BigGapItem.class, BigGapViewHolder::new);
        adapter.addViewHolderCreator(SlideCellTagsViewHolder.SlideTagList.class, group -> new SlideCellTagsViewHolder(group, presenter.source));
        adapter.addViewHolderCreator(SlideCellFavoriteInfoViewHolder.FavoriteInfo.class, group -> new SlideCellFavoriteInfoViewHolder.UsersViewHolder(presenter, group));
        adapter.addViewHolderCreator(SlideCellFavoriteInfoViewHolder.FolderFavoriteInfo.class, group -> new SlideCellFavoriteInfoViewHolder.UsersAndFoldersViewHolder(presenter, group));
        recyclerView.setAdapter(adapter);

        // Exposure is rechecked on every scroll-state change, because the info rows may only come
        // fully into view after the user scrolls.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                logExposure();
            }
        });

        closeStyle = ESConfig.getInteger(-1, "ads.slide_ad_close");

        timerText = (TextView) findViewById(R.id.tv_timer);
        adContainer = (RelativeLayout) findViewById(R.id.adFullscreenContainer);
        adView = (ESNativeAdView) findViewById(R.id.adFullscreen);
        int closeId = R.id.layout_close;
        if (closeStyle < 0) {
            findViewById(R.id.layout_close).setVisibility(View.GONE);
        } else {
            if (closeStyle == 2) closeId = com.obvito.lib.R.id.iv_close;
            else if (closeStyle == 1) closeId = R.id.btn_close;
            // Closing removes the current slide and turns scrolling back on.
            setOnClickListener(findViewById(closeId), v -> {
                presenter.removeItem(presenter.getCurrentIndex());
                presenter.setNoScroll(false);
            });
        }

        dataProgress = findViewById(R.id.data_progressBar);
        dataRefresh = findViewById(R.id.data_refresh);
        // Retrying here reloads the whole slide data source, not one picture's brief.
        dataRefresh.setOnClickListener(v -> SlideDataHolder.dataSource.loadData());
        imageProgress = findViewById(R.id.image_progressBar);
        imageRefresh = findViewById(R.id.image_refresh);

        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) recyclerView.getLayoutParams();
        // The list's bottom margin is set to the frame's contentOffset, so the list stops that far
        // above the bottom.
        layoutParams.bottomMargin = presenter.contentOffset;
    }

    /**
     * Appends the rows that follow the picture, using its cached brief. An info row is added only
     * when the brief has at least one user. It is FolderFavoriteInfo if folders also exist, else
     * FavoriteInfo. Example: only the picture row present, total_users 3, total_folders 0 gives
     * userPosition 1, a FavoriteInfo row, and status "OnlyUser". This method does not notify the
     * adapter; both callers call notifyDataSetChanged afterward.
     */
    private void addExtraInfo(PictureItem item) {
        String status;
        String urlPath = item.getUrlPath();
        PictureData.PictureBrief brief = PictureBriefCache.getInstance().getBrief(urlPath);
        if (brief != null && brief.user_data.total_users > 0) {
            userPosition = adapter.getItemCount();
            if (brief.folder_data.total_folders > 0) {
                folderPosition = adapter.getItemCount();
                adapter.append(new SlideCellFavoriteInfoViewHolder.FolderFavoriteInfo(brief));
                status = "HasFolder";
            } else {
                adapter.append(new SlideCellFavoriteInfoViewHolder.FavoriteInfo(brief));
                status = "OnlyUser";
            }
            logExposure();
        } else {
            status = "None";
        }
        ESEventAnalyses.event("PicRelatedFavInfoLoaded", "status", status);

        JSONArray currentTags = item.tags;
        // A tag row is added when tags exist, or when extended search is added and a search word
        // is set.
        if ((currentTags != null && currentTags.length() > 0)
                || (presenter.addExtendedSearch && !TextUtils.isEmpty(item.searchWord))) {
            adapter.append(new SlideCellTagsViewHolder.SlideTagList(item, presenter.addExtendedSearch));
        }
    }

    /**
     * Logs a show event once an info row sits at or above the last completely visible position.
     * Example: userPosition 1 and last fully visible 1 logs "ImageSlide_User_Show". With folders,
     * both events fire in the same call because both fields hold the same index.
     */
    private void logExposure() {
        if (exposureLogged) return;

        int lastPosition = layoutManager.findLastCompletelyVisibleItemPosition();
        if (userPosition >= 0 && userPosition <= lastPosition) {
            exposureLogged = true;
            ESEventAnalyses.event("ImageSlide_User_Show");
        }
        if (folderPosition >= 0 && folderPosition <= lastPosition) {
            exposureLogged = true;
            ESEventAnalyses.event("ImageSlide_Folder_Show");
        }
    }


    /**
     * Runs from the timer one second after startCountdown(oldTime) and continues with one less,
     * e.g. 3, 2, 1, then 0, which hides the text and frees scrolling.
     */
    private void tickCountdown(int oldTime) {
        startCountdown(oldTime - 1);
    }

    /**
     * Callback from PictureBriefCache. Everything below the picture row is replaced: SUCCESS
     * builds the info rows, FAILURE adds a retry row, and any other state adds a loading row.
     */
    private void onDataLoaded(PictureItem item, PictureBriefCache.LoadState loadState) {
        clearItems();
        if (loadState == PictureBriefCache.LoadState.SUCCESS) {
            addExtraInfo(item);
        } else if (loadState == PictureBriefCache.LoadState.FAILURE) {
            adapter.append(new FailureItem(item));
        } else {
            adapter.append(new LoadingItem());
        }
        adapter.notifyDataSetChanged();
    }


    /**
     * Routes the holder's image tap to onMainTap, which does nothing here, so a subclass can react
     * by overriding it.
     */
    private ESRecyclerView.ViewHolder createMainHolder(ViewGroup parent) {
        return new ImageSlideCellMainViewHolder(parent) {
            @Override
            protected void onImageTap() {
                ImageSlideCell.this.onMainTap();
            }
        };
    }

    protected void onMainTap() {
    }

    private ESRecyclerView.ViewHolder createRefreshHolder(ViewGroup parent) {
        return new RefreshViewHolder(parent);
    }

    /**
     * Shows the progress view and inflates the ad layout, then hands it with both listeners to
     * adView under the "native_imageslide" placement.
     */
    private void loadAd() {
        imageProgress.setVisibility(View.VISIBLE);
        imageRefresh.setVisibility(View.GONE);

        View view = LayoutInflater.from(getContext()).inflate(R.layout.image_native_ad, null);
        ESImageView adImageV = view.findViewById(R.id.ad_image);
        ImageView adLogoV = view.findViewById(R.id.ad_logo);

        ESAdListener adListener = new ESAdListener() {
            @Override
            public void adReceived() {
                imageProgress.setVisibility(View.GONE);
                hasAd = true;
                // The ad goes full screen only if this cell is the one on screen.
                if (presenter.viewPager.getCurrentCell() == ImageSlideCell.this) {
                    presenter.setAdFullScreen(true);
                }
                // The close layout was left in place by the constructor when closeStyle is 0 or
                // more, and is made visible here once there is an ad to close.
                if (closeStyle >= 0) findViewById(R.id.layout_close).setVisibility(View.VISIBLE);
            }

            @Override
            public void adFailed() {
                imageProgress.setVisibility(View.GONE);
                imageRefresh.setVisibility(View.VISIBLE);
                // Retry calls loadAd again, which resets the progress and refresh views before
                // loading afresh.
                imageRefresh.setOnClickListener(this::onRetryClick);
            }

            @Override
            public void adShown() {
            }

            @Override
            public void adClosed() {
            }

            @Override
            public void adClicked() {
            }

            private void onRetryClick(View view) {
                loadAd();
            }
        };
        ESNativeAdView.BindListener bindListener = new ESNativeAdView.BindListener() {
            @Override
            public void onBindIcon(String iconData) {
            }

            @Override
            public void onBindImage(String imageData, int index, int total) {
                adImageV.setImageLocal(imageData);
            }

            // Keeps the logo's aspect ratio at a fixed height, falling back to 16 dp when the
            // layout gives none. Example: a 120x40 logo at a 48 px height gets width 48 * 120 / 40
            // = 144.
            @Override
            public void onBindLogo(Bitmap logo) {
                if (adLogoV == null) return;
                if (logo != null) {
                    adLogoV.setVisibility(View.VISIBLE);
                    adLogoV.setImageBitmap(logo);
                    int width = logo.getWidth();
                    int height = logo.getHeight();
                    ViewGroup.LayoutParams params = adLogoV.getLayoutParams();
                    if (params.height <= 0) params.height = ESUtils.dip2px(16);
                    params.width = params.height * width / height;
                    adLogoV.setLayoutParams(params);
                } else {
                    adLogoV.setVisibility(View.GONE);
                }
            }

            @Override
            public void onBindTitle(String s) {
            }

            @Override
            public void onBindBody(String s) {
            }

            @Override
            public List<View> onGetClickableViews() {
                // The root view, image and logo are all registered as clickable areas of the ad.
                List<View> list = new ArrayList<>();
                list.add(view);
                list.add(adImageV);
                list.add(adLogoV);
                return list;
            }

            @Override
            public View onGetCloseButton() {
                return view.findViewById(R.id.ad_close);
            }
        };
        adView.loadAd("native_imageslide", String.valueOf(AppAdInfo.getAdTag()), view, adListener, bindListener);
    }

    /**
     * Removes every row except position 0, the picture row. It walks from the end so the indexes
     * still to be removed stay valid.
     */
    private void clearItems() {
        for (int i = adapter.getItemCount() - 1; i >= 1; i--) {
            adapter.remove(i);
        }
    }

    /**
     * Once it reaches 0, further calls do nothing for this cell. While the count is above 0,
     * scrolling is blocked, "Ns" is shown, and a tick with second - 1 is scheduled one second
     * later.
     */
    public void startCountdown(int second) {
        if (countdownFinished) return;

        if (second <= 0) {
            timerText.setVisibility(View.GONE);
            presenter.setNoScroll(false);
            countdownFinished = true;
        } else {
            timerText.setVisibility(View.VISIBLE);
            timerText.setText(second + "s");
            presenter.setNoScroll(true);
            // Any pending tick is destroyed before a new one is scheduled, so repeated calls keep
            // only one timer running.
            if (countdownTimer != null) {
                countdownTimer.destroy();
            }
            // The lambda keeps this call's second value, and tickCountdown subtracts one from it.
            countdownTimer = ESTimer.post(() -> tickCountdown(second), 1000);
        }
    }

    /**
     * Stops any pending tick and unregisters the cache listener, so neither calls back into a
     * destroyed cell.
     */
    @Override
    public void destroy() {
        if (countdownTimer != null) {
            countdownTimer.destroy();
            countdownTimer = null;
        }
        if (dataListener != null) {
            PictureBriefCache.getInstance().removeListener(dataListener);
            dataListener = null;
        }
        super.destroy();
    }

    @Override
    public void loadContent(PictureItem item) {
        super.loadContent(item);

        // The list is hidden for ads and for a null item. The ad container and view are shown only
        // for a NativeAdPicture.
        recyclerView.setVisibility(item instanceof NativeAdPicture || item == null ? View.GONE : View.VISIBLE);
        AdViewHelper.setVisibilityAll(item instanceof NativeAdPicture ? View.VISIBLE : View.GONE, adContainer, adView);
        imageProgress.setVisibility(View.GONE);
        imageRefresh.setVisibility(View.GONE);
        dataProgress.setVisibility(View.GONE);
        dataRefresh.setVisibility(View.GONE);

        // Rows and info positions from the previous item are dropped so they do not carry over to
        // the new one.
        adapter.clear();
        userPosition = -1;
        folderPosition = -1;

        // The previous picture's listener is removed, so a late brief for it cannot fill this
        // cell's rows.
        if (dataListener != null) {
            PictureBriefCache.getInstance().removeListener(dataListener);
            dataListener = null;
        }

        // Both null and LoadMoreItem stand for data not yet loaded. A spinner shows while the
        // source is loading; otherwise the refresh button appears.
        if (item == null || item instanceof ImageSlideFrame.LoadMoreItem) {
            if (SlideDataHolder.dataSource.isLoadingData()) {
                dataProgress.setVisibility(View.VISIBLE);
            } else {
                dataRefresh.setVisibility(View.VISIBLE);
            }
        } else if (item instanceof NativeAdPicture) {
            loadAd();
        } else {
            adapter.append(item);
            String urlPath = item.getUrlPath();
            // With the brief cached, the rows are built at once. Otherwise a listener is
            // registered for this URL, and a loading row is added only if a load is in flight, so
            // the picture may show alone until the listener fires.
            if (PictureBriefCache.getInstance().hasBrief(urlPath)) {
                addExtraInfo(item);
            } else {
                dataListener = loadState -> onDataLoaded(item, loadState);
                PictureBriefCache.getInstance().putListener(item.getUrlPath(), dataListener);
                if (PictureBriefCache.getInstance().isLoading(urlPath)) {
                    adapter.append(new LoadingItem());
                }
            }
            adapter.notifyDataSetChanged();
        }
    }


    private static class BigGapItem {
    }

    public static class LoadingItem {
    }

    /**
     * Carries the picture so the retry row knows which URL's brief to request.
     */
    public static class FailureItem {
        PictureItem data;

        public FailureItem(PictureItem data) {
            this.data = data;
        }
    }


    public static class BigGapViewHolder extends ESRecyclerView.ViewHolder<BigGapItem> {

        public BigGapViewHolder(@NonNull ViewGroup parent) {
            super(parent, R.layout.photo_browse_cell_big_gap);
        }

        @Override
        protected void bind(int position, BigGapItem bigGapItem) {
        }
    }

    public static class LoadingViewHolder extends ESRecyclerView.ViewHolder<LoadingItem> {

        public LoadingViewHolder(@NonNull ViewGroup parent) {
            super(parent, R.layout.photo_browse_cell_loading_item);
        }

        @Override
        protected void bind(int position, LoadingItem loadingItem) {
        }
    }

    public class RefreshViewHolder extends ESRecyclerView.ViewHolder<FailureItem> {

        public RefreshViewHolder(@NonNull ViewGroup parent) {
            super(parent, R.layout.photo_browse_cell_refresh_item);
        }

        @Override
        protected void bind(int position, FailureItem data) {
            ESUtils.setOnClickListener(itemView, (v) -> {
                String path = data.data.getUrlPath();
                // A new load is requested only when the cache's shouldLoad reports true for the
                // path.
                if (PictureBriefCache.getInstance().shouldLoad(path)) {
                    PictureBriefCache.getInstance().requestLoad(path);
                }
            });
        }
    }
}
