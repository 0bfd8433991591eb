/*
 * Shows a swipeable full-screen pager of pictures copied from SlideDataHolder's shared list and
 * data source. It mixes in native ad slots and a trailing load-more placeholder, and adds a
 * function bar for favorite, save, wallpaper and share plus a report menu. The constructor copies
 * the data and builds the adapter and pager, but views and listeners are wired in onLoad, which
 * must run before any page-selection logic because onItemSelected writes to bar views assigned
 * there. Page changes, data-source callbacks and report success all end in onItemSelected,
 * directly or through refreshAll. destroy undoes onLoad's listener registration and cancels any
 * share in flight.
 */
package com.obvito.pics.imageslide;

import android.Manifest;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.viewpager.widget.ViewPager;

import app.pic.sync.FavoriteDataSource;
import app.pic.sync.RecommendUpdater;
import app.pic.sync.ReportRequest;
import ads.ui.AdViewHelper;

import com.bstoneinfo.pics.R;
import com.obvito.lib.activity.ESActivity;
import com.obvito.lib.activity.SubLevelActivityManager;
import com.obvito.lib.ad.ESAdObject;
import com.obvito.lib.ad.ESBannerAdView;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.app.ESConfig;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.data.ESDataSource;
import com.obvito.lib.opensocial.ESSocialShare;
import com.obvito.lib.panel.ESPanel;
import com.obvito.lib.ui.activity.ESFrameActivity;
import com.obvito.lib.ui.cell.ESCell;
import com.obvito.lib.ui.cell.ESCellAdapter;
import com.obvito.lib.ui.frame.ESFrame;
import com.obvito.lib.ui.view.photoview.MultiTouchViewPager;
import com.obvito.lib.utils.ESFileUtils;
import com.obvito.lib.utils.ESImageUtils;
import com.obvito.lib.utils.ESUtils;
import com.obvito.lib.utils.MD5Util;
import com.obvito.lib.utils.SetWallpaper;
import com.obvito.lib.utils.StatusBarUtils;
import com.obvito.lib.view.ESImageView;
import com.obvito.pics.app.AppConfig;
import com.obvito.pics.data.ImageDownloader;
import com.obvito.pics.data.NativeAdPicture;
import com.obvito.pics.data.PictureItem;
import com.obvito.pics.favorite.FavoriteDatabase;
import com.obvito.pics.favorite.FolderChooseFrame;
import com.obvito.pics.profile.SignInPromptPanel;
import com.obvito.pics.recommend.ReportHelper;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ImageSlideFrame extends ESFrame {
    /**
     * Pager contents in display order: real pictures, NativeAdPicture slots added by insertAds,
     * and, while the data source has more pages, one LoadMoreItem at the end. Indexes here are
     * pager positions, and toDataPosition maps them back past the ads.
     */
    private final List<PictureItem> items = new ArrayList<>();
    private final int reportPlacement;
    final boolean addExtendedSearch;
    private final ESFrame funcbarFrame;
    /**
     * Starting pager position. insertAds shifts it so that it keeps pointing at the same picture
     * after ads are inserted before it.
     */
    private int currentIndex;
    /**
     * Last position for which slide analytics were sent. It starts at -1 so the first selection,
     * even of position 0, is logged, while repeated refreshAll calls on the same page are not.
     */
    private int lastSelectedPosition = -1;
    /**
     * Set while a failed load refreshes the pager, so the placeholder does not request again at once.
     */
    private boolean loadMoreSuppressed;
    final ESCellAdapter cellAdapter;
    final MultiTouchViewPager viewPager;
    final String source;
    private final String recommendId;
    /**
     * Registered on the shared data source in onLoad and removed in destroy. Each callback ends in
     * refreshAll so the cells and the bar follow the list.
     */
    final ESDataSource.ESDataSourceListener loadListener = new ESDataSource.ESDataSourceListener() {
        @Override
        public void onBeginLoading() {
            refreshAll();
        }

        @Override
        public void onLoadSuccess(List datas, boolean isEnd) {
            // Drops the old placeholder before appending so it stays last, then adds a new one
            // only when more pages remain. Example: 8 items plus a placeholder, with 5 new
            // pictures, become 13 pictures plus a placeholder.
            if (!items.isEmpty() && items.get(items.size() - 1) instanceof LoadMoreItem)
                items.remove(items.size() - 1);
            int addIndex = items.size();
            items.addAll(datas);
            if (!isEnd) {
                items.add(new LoadMoreItem());
            }
            // Starting at the old size (8 in the example) keeps insertAds from adding slots again
            // among items already placed.
            insertAds(addIndex);
            refreshAll();
        }

        @Override
        public void onLoadFailed(Exception e) {
            // Without the flag, refreshAll would call onItemSelected on the placeholder and start
            // another load at once, repeating on every failure. The flag is cleared afterwards, so
            // a later swipe onto the placeholder retries.
            loadMoreSuppressed = true;
            refreshAll();
            loadMoreSuppressed = false;
        }

    };

    /**
     * Marker item for the end of the loaded pages; selecting it asks the data source for the next
     * page. It is a real PictureItem, so getData returns it rather than null.
     */
    static class LoadMoreItem extends PictureItem {
    }

    /**
     * Field initializers run after the super constructor and before the constructor body, so these
     * lookups use the layout passed to the super constructor.
     */
    private final ViewGroup adLayout = (ViewGroup) findViewById(R.id.ad_layout);
    private final ViewGroup bannerAdContainer = (ViewGroup) findViewById(R.id.banner_ad_container);
    private final View toolbar;
    private final View toolbarMenu;
    private final View separatorLine;
    private final ViewGroup funcbarLayout;
    private final ViewGroup browseLayout;
    private AppCompatImageView shareIcon;
    private AppCompatImageView saveIcon;
    private AppCompatImageView wallpaperIcon;
    private TextView shareLabel;
    private TextView saveLabel;
    private TextView wallpaperLabel;
    private TextView favoriteLabel;
    final boolean adsEnabled = AppConfig.isEnabled();
    /**
     * Starts at 56dp and grows by the banner height when the banner ad is shown in onLoad.
     */
    int contentOffset = ESUtils.dip2px(56);
    /**
     * Held on the frame so a new share, or destroy, can cancel the previous download and release
     * the previous social share.
     */
    ImageDownloader shareImageLoader;
    ESSocialShare socialShare;

    public ImageSlideFrame(Context context, int position, int reportPlacement, boolean addExtendedSearch, String source) {
        super(context, R.layout.photo_browse_frame);
        this.toolbar = findViewById(R.id.toolbar);
        this.toolbarMenu = findViewById(R.id.toolbar_menu);
        this.separatorLine = findViewById(R.id.seperate_line_above_funcbar);
        this.funcbarLayout = (ViewGroup) findViewById(R.id.funcbar_layout);
        this.browseLayout = (ViewGroup) findViewById(R.id.browse_layout);
        // An out-of-range position falls back to the first picture; for example, position 7 with 5
        // pictures opens at 0.
        this.currentIndex = (position < 0 || position >= SlideDataHolder.dataList.size()) ? 0 : position;
        this.reportPlacement = reportPlacement;
        this.addExtendedSearch = addExtendedSearch;
        // Ads are inserted before the placeholder is appended, so the placeholder is not among the
        // items insertAds scans.
        items.addAll(SlideDataHolder.dataList);
        insertAds(0);
        if (!SlideDataHolder.dataSource.isDataEnd())
            items.add(new LoadMoreItem());
        funcbarFrame = new ESFrame(getContext(), R.layout.photo_browse_funcbar);
        cellAdapter = new ESCellAdapter<PictureItem>() {
            // Every created cell is kept so destroy can release them all.
            private List<ESCell> cellList = new ArrayList<>();

            @Override
            public PictureItem getData(int position) {
                // Positions past the end yield null, which onItemSelected treats as nothing to act
                // on, and it disables the bar.
                if (position < items.size())
                    return items.get(position);
                else
                    return null;
            }

            @Override
            public ESCell createCell() {
                ImageSlideCell cell = new ImageSlideCell(ImageSlideFrame.this) {
                    @Override
                    protected void onMainTap() {
                        showZoomPanel();
                    }
                };
                cellList.add(cell);
                return cell;
            }

            @Override
            public void destroy() {
                for (ESCell cell : cellList) {
                    cell.destroy();
                }
            }

            @Override
            public int getCount() {
                return items.size();
            }
        };
        viewPager = new MultiTouchViewPager(getContext());
        String recommendArg = null;
        // source must be non-null and the list non-empty here. items.get(currentIndex) uses the
        // index already shifted by insertAds, so it reads the picture that was opened, and that
        // picture's tag becomes the category passed to analytics.
        if (source.startsWith("Recommend")) {
            PictureItem item = items.get(currentIndex);
            if (!TextUtils.isEmpty(item.tag))
                recommendArg = item.tag;
        }
        this.source = source;
        this.recommendId = recommendArg;
    }

    private void showZoomPanel() {
        PictureItem item = (PictureItem) cellAdapter.getData(getCurrentIndex());
        // The zoom preview needs the processed full image. Until then the tap is only logged.
        if (!item.isUrlProcessed()) {
            ESEventAnalyses.event("Browse_Slide", "Action", "ZoomViewNotReady");
            return;
        }
        ESEventAnalyses.event("Browse_Slide", "Action", "ZoomView");
        // Darkens the area behind the preview; the panel's destroy override restores white.
        adLayout.setBackgroundColor(0xFF000000);
        ESPanel panel = new PhotoPreviewFrame(getContext(), item) {
            @Override
            protected void destroy() {
                adLayout.setBackgroundColor(0xFFFFFFFF);
                super.destroy();
            }
        };
        panel.setBackActionType(ESPanel.BackActionType.DISMISS);
        addChild(panel, (ViewGroup) findViewById(R.id.image_preview_layout));
    }

    private void refreshAll() {
        // After the list changes, reloads the current page and its two neighbours with whatever
        // data now sits at their positions. It then re-runs onItemSelected so the bar, analytics
        // and paging follow.
        viewPager.notifyDataSetChanged();
        int pos = viewPager.getCurrentItem();
        loadCellAt(pos);
        loadCellAt(pos - 1);
        loadCellAt(pos + 1);
        onItemSelected(pos);
    }

    private void loadCellAt(int position) {
        // Positions for which the pager returns no cell are skipped.
        ESCell cell = viewPager.getCell(position);
        if (cell != null) {
            cell.loadContent(cellAdapter.getData(position));
        }
    }

    private void onItemSelected(int position) {
        PictureItem item = (PictureItem) cellAdapter.getData(position);
        // Landing on the placeholder starts the next page load unless a failed load is being
        // redrawn. The data source's callbacks then replace the placeholder.
        if (item instanceof LoadMoreItem && !loadMoreSuppressed) {
            SlideDataHolder.dataSource.loadData(); // 滑动到最后一条，加载更多
            ESEventAnalyses.event("Browse_LoadMore");
        }
        // Analytics fire once per distinct position, so the repeated calls from refreshAll do not
        // count as new slides.
        if (item != null && position != lastSelectedPosition) {
            lastSelectedPosition = position;
            if (!TextUtils.isEmpty(source)) {
                Map map = AdViewHelper.getGenderParams();
                AdViewHelper.addCategoryParams(map, recommendId);
                ESEventAnalyses.event(source + "Slide", map);
            }
            Map map = AdViewHelper.getGenderParams();
            map.put("IsAd", item instanceof NativeAdPicture ? "YES" : "NO");
            map.put("source", source);
            ESEventAnalyses.event("ImageSlide", map);
        }
        if (item != null) {
            String path = item.getUrlPath();
            // Asks the shared brief cache to load this item's path only when the cache reports it
            // should.
            if (PictureBriefCache.getInstance().shouldLoad(path)) {
                PictureBriefCache.getInstance().requestLoad(path);
            }
        }
        boolean isFavorite;
        if (item != null) {
            // The favorite state is read from the database on every call, so changes made
            // elsewhere show when the page is revisited.
            FavoriteDatabase database = new FavoriteDatabase();
            isFavorite = database.isFavoriteItem("Favorite", item);
        } else
            isFavorite = false;
        updateFavoriteText(isFavorite);
        boolean isAd = item instanceof NativeAdPicture;
        {
            // Ad pages pass the current cell's hasAd flag to setAdFullScreen; every other page
            // restores the normal chrome.
            if (isAd) {
                setAdFullScreen(((ImageSlideCell) viewPager.getCurrentCell()).hasAd);
            } else {
                setAdFullScreen(false);
            }
        }
        // Null positions and ad slots grey out share, save, wallpaper and favorite, and the
        // matching click handlers also refuse these items.
        if (item == null || isAd) {
            shareIcon.setImageResource(R.drawable.ic_imageslide_share_disable);
            saveIcon.setImageResource(R.drawable.ic_imageslide_save_disable);
            wallpaperIcon.setImageResource(R.drawable.ic_imageslide_wallpaper_disable);
            shareLabel.setTextColor(getContext().getResources().getColor(com.obvito.lib.R.color.design_third_text));
            saveLabel.setTextColor(getContext().getResources().getColor(com.obvito.lib.R.color.design_third_text));
            wallpaperLabel.setTextColor(getContext().getResources().getColor(com.obvito.lib.R.color.design_third_text));
            favoriteLabel.setTextColor(getContext().getResources().getColor(com.obvito.lib.R.color.design_third_text));
            favoriteLabel.setBackgroundResource(R.drawable.primary_solid_button_disable);
        } else {
            shareIcon.setImageResource(R.drawable.ic_imageslide_share);
            saveIcon.setImageResource(R.drawable.ic_imageslide_save);
            wallpaperIcon.setImageResource(R.drawable.ic_imageslide_wallpaper);
            shareLabel.setTextColor(getContext().getResources().getColor(com.obvito.lib.R.color.design_second_text));
            saveLabel.setTextColor(getContext().getResources().getColor(com.obvito.lib.R.color.design_second_text));
            wallpaperLabel.setTextColor(getContext().getResources().getColor(com.obvito.lib.R.color.design_second_text));
            favoriteLabel.setTextColor(0xFFFFFFFF);
            favoriteLabel.setBackgroundResource(R.drawable.primary_solid_button_selector);
        }
        // The report menu is hidden only when there is no item at all.
        toolbarMenu.setVisibility(item == null ? View.GONE : View.VISIBLE);
    }

    private void updateFavoriteText(boolean isFavorite) {
        if (isFavorite)
            favoriteLabel.setText(R.string.slide_cell_favorited);
        else
            favoriteLabel.setText(R.string.slide_cell_favorite);
    }

    /**
     * 每隔AdSeperate的位置插入一条广告, 对于给定的起始位置，到最后一个
     */
    private void insertAds(int start) {
        if (!ESAdObject.isAdEnable("native_imageslide"))
            return;
        int adSeperate = AppConfig.getSlideAdSeparate();
        // Ad slots go at every index i where i % adSeperate equals (currentIndex + 2) %
        // adSeperate, so adSeperate must be positive because the modulo throws for 0. Example: 10
        // pictures, currentIndex 3 and separation 5 give remainder 0, so slots go in at 5 and then
        // at 0, and currentIndex moves to 4.
        int remaider = (currentIndex + 2) % adSeperate;
        // Walks backwards so each insertion only shifts items already visited. It starts at size -
        // 2, which leaves the last entry out of the scan.
        for (int i = items.size() - 2; i >= start; --i) {
            if (i % adSeperate == remaider) {
                items.add(i, new NativeAdPicture(null));
                // An ad inserted at or before the current picture pushes that picture one place
                // right, so the index moves with it.
                if (i <= currentIndex)
                    ++currentIndex;
            }
        }
    }

    private File getImageFile(PictureItem item) {
        // Prefers the cached full image and falls back to the cached thumbnail; returns null when
        // neither is cached.
        File file = ESImageView.getCachePath(item.getUrl());
        if (file == null)
            file = ESImageView.getCachePath(item.getThumbUrl());
        return file;
    }

    private void onBackClicked(View v) {
        dismiss();
    }

    final void trackFavoriteAction(String action) {
        // Sends a source-specific event only when a source is set, and always sends the generic
        // event with the source attached.
        if (!TextUtils.isEmpty(source)) {
            Map map = AdViewHelper.getGenderParams();
            map.put("action", action);
            AdViewHelper.addCategoryParams(map, recommendId);
            ESEventAnalyses.event(source + "Favorite", map);
        }
        Map map = AdViewHelper.getGenderParams();
        map.put("action", action);
        map.put("source", source);
        ESEventAnalyses.event("ImageFavorite", map);
    }

    public void reportCurrentItem() {
        // Works on the item held by the current cell rather than on items, so the report matches
        // what is on screen.
        ImageSlideCell cell = (ImageSlideCell) viewPager.getCurrentCell();
        PictureItem item = cell.getItemData();
        if (item == null)
            return;
        // Ad slots are reported with placement -1 instead of the frame's reportPlacement.
        ReportHelper.showReport(getActivity(), item instanceof NativeAdPicture ? -1 : reportPlacement, item, new ReportRequest.ReportCallback() {
            @Override
            public void succ() {
                // On success the pager is redrawn, because every later position has moved down by
                // one, and the removal is broadcast to other screens.
                items.remove(item);
                refreshAll();
                List<PictureItem> removed = new ArrayList<>();
                removed.add(item);
                ESApplicationHelper.defaultNotificationCenter.notifyOnMainThread("IMAGE_LIST_REMOVED", removed);
            }

            @Override
            public void onFailed() {
            }
        });
    }

    void setAdFullScreen(boolean needCountDown) {
        // With ads disabled the chrome always stays visible. When the chrome is hidden, a
        // countdown starts only if the configured value is positive; otherwise the ad stays full
        // screen with no countdown.
        if (!adsEnabled)
            needCountDown = false;
        AdViewHelper.setVisibilityAll(needCountDown ? View.GONE : View.VISIBLE, toolbar, bannerAdContainer, separatorLine, funcbarLayout);
        if (needCountDown) { // 启动倒计时全屏
            int countdown = AppConfig.getSlideAdCountdown();
            if (countdown > 0)
                ((ImageSlideCell) viewPager.getCurrentCell()).startCountdown(countdown);
        }
    }

    void setNoScroll(boolean noScroll) {
        viewPager.setNoScroll(noScroll);
    }

    @Override
    public void destroy() {
        // Releases the cells before the pager, then unregisters from the shared data source so
        // later load callbacks no longer reach this frame, then cancels any share download and
        // releases the social share.
        cellAdapter.destroy();
        viewPager.destory();
        SlideDataHolder.dataSource.removeListener(loadListener);
        if (socialShare != null) {
            socialShare.destroy();
            socialShare = null;
        }
        if (shareImageLoader != null) {
            shareImageLoader.cancel();
            shareImageLoader = null;
        }
        super.destroy();
    }

    @Override
    protected void onLoad() {
        super.onLoad();
        if (!TextUtils.isEmpty(source)) {
            Map map = AdViewHelper.getGenderParams();
            AdViewHelper.addCategoryParams(map, recommendId);
            ESEventAnalyses.event(source + "Click", map);
        }
        Map map = AdViewHelper.getGenderParams();
        map.put("source", source);
        ESEventAnalyses.event("ImageClick", map);
        // The adapter is attached here, together with the data-source listener that destroy
        // removes.
        viewPager.setAdapter(cellAdapter);
        SlideDataHolder.dataSource.addListener(loadListener);
        StatusBarUtils.setDarkMode(getActivity());
        // From KitKat on, the toolbar is padded and the pager moved down by the status bar height,
        // so content starts below the status bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int statusbarHeight = ESUtils.getStatusBarHeight(getContext());
            toolbar.setPadding(0, statusbarHeight, 0, 0);
            ViewGroup.MarginLayoutParams pagerLayoutParams = (ViewGroup.MarginLayoutParams) browseLayout.getLayoutParams();
            pagerLayoutParams.topMargin = statusbarHeight;
            browseLayout.setLayoutParams(pagerLayoutParams);
        }
        setOnClickListener(findViewById(R.id.back), v -> onBackClicked(v));
        // When opened deeper than the first sub-level, a close button ends all sub-level
        // activities at once.
        if (SubLevelActivityManager.getInstance().getCurrentLevel() > 1) {
            View view = findViewById(com.obvito.lib.R.id.close);
            view.setVisibility(View.VISIBLE);
            setOnClickListener(view, v -> SubLevelActivityManager.getInstance().finishAll());
        }
        setOnClickListener(toolbarMenu, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PopupMenu popupMenu = new PopupMenu(getContext(), v);
                MenuInflater inflater = popupMenu.getMenuInflater();
                inflater.inflate(R.menu.image_slider_more, popupMenu.getMenu());
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int id = item.getItemId();
                        switch (id) {
                            case R.id.action_report:
                                reportCurrentItem();
                                return true;
                            default:
                                return false;
                        }
                    }
                });
                popupMenu.show();
            }
        });
        browseLayout.addView(viewPager);
        // The bar views are looked up only after funcbarFrame is attached, and onItemSelected
        // depends on these fields, so nothing may call it before this point.
        addChild(funcbarFrame, funcbarLayout);
        shareIcon = (AppCompatImageView) funcbarFrame.findViewById(R.id.iv_share);
        saveIcon = (AppCompatImageView) funcbarFrame.findViewById(R.id.iv_save);
        wallpaperIcon = (AppCompatImageView) funcbarFrame.findViewById(R.id.iv_wallpaper);
        shareLabel = (TextView) funcbarFrame.findViewById(R.id.tv_share);
        saveLabel = (TextView) funcbarFrame.findViewById(R.id.tv_save);
        wallpaperLabel = (TextView) funcbarFrame.findViewById(R.id.tv_wallpaper);
        favoriteLabel = (TextView) funcbarFrame.findViewById(R.id.tv_favorite);
        // Toggles the favorite for the current cell's item; null items and ad slots are only
        // logged.
        funcbarFrame.setOnClickListener(favoriteLabel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageSlideCell cell = (ImageSlideCell) viewPager.getCurrentCell();
                FavoriteDatabase favDatabase = new FavoriteDatabase();
                PictureItem itemData = cell.getItemData();
                if (itemData == null) {
                    ESEventAnalyses.event("Favorite", "Event", "ItemNull");
                    return;
                }
                if (itemData instanceof NativeAdPicture) {
                    ESEventAnalyses.event("Favorite", "Event", "Ad");
                    return;
                }
                // Removal updates the label first, deletes the record and asks FavoriteDataSource
                // to upload any pending changes.
                if (favDatabase.isFavoriteItem("Favorite", itemData)) {
                    updateFavoriteText(false);
                    favDatabase.removeFavorite("Favorite", itemData);
                    FavoriteDataSource.INSTANCE.uploadIfPending();
                    ESEventAnalyses.event("Favorite", "Event", "UnLike");
                    Toast.makeText(getContext(), R.string.favorite_removed, Toast.LENGTH_SHORT).show();
                } else {
                    // Adding stores the favorite right away. The sign-in prompt's callback only
                    // opens the folder chooser, whatever isSignedIn reports.
                    SignInPromptPanel.showOnRoot(getActivity(), "PicLike",
                            "PIC", null, new SignInPromptPanel.SignInCallback() {
                                @Override
                                public void onResult(boolean isSignedIn) {
                                    FolderChooseFrame.show((ESFrameActivity) getActivity(), itemData);
                                }
                            });
                    updateFavoriteText(true);
                    favDatabase.addFavorite(itemData, null);
                    RecommendUpdater.instance.sendFavoriteUpdate("like", itemData);
                    trackFavoriteAction("like");
                    ESEventAnalyses.event("Favorite", "Event", "Like");
                }
            }
        });
        funcbarFrame.setOnClickListener(R.id.download, new View.OnClickListener() {
            // On API 23 and above, saving needs WRITE_EXTERNAL_STORAGE. Below that, or once the
            // permission is granted, it saves straight away.
            private void saveWithPermissionCheck() {
                ESEventAnalyses.event("ImageSaveClick");
                ESEventAnalyses.event("Photo_Save", "Event", "Request");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && getContext().checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Android returns false here both before the first request and after the user
                    // chose not to be asked again, so both cases go to PermissionGuideActivity.
                    // Only an earlier plain denial shows the explanatory dialog.
                    if (getActivity().shouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        View content = LayoutInflater.from(getContext()).inflate(R.layout.storage_permissions_alert, null);
                        View okBut = content.findViewById(com.obvito.lib.R.id.tv_ok);
                        View closeBut = content.findViewById(com.obvito.lib.R.id.iv_close);
                        TextView tvStorageTitle = (TextView) content.findViewById(R.id.tv_storage_title);
                        String permissionName = ESConfig.getString("permission.setting.caption.WRITE_EXTERNAL_STORAGE");
                        tvStorageTitle.setText(AdViewHelper.toTraditionalIfTaiwanOrHongKong(getContext().getString(R.string.permission_guide_title_please).replace("%1", permissionName)));
                        TextView text = (TextView) content.findViewById(R.id.tv_storage_caption);
                        String storageCaption = ESConfig.getString("permission.request.caption.WRITE_EXTERNAL_STORAGE");
                        if (!TextUtils.isEmpty(storageCaption)) {
                            text.setText(AdViewHelper.toTraditionalIfTaiwanOrHongKong(storageCaption));
                        }
                        AlertDialog dialog= new AlertDialog.Builder(getContext(), R.style.NoBackGroundDialog).create();
                        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                logSavePermissionEvent("AlertCancel");
                            }
                        });
                        dialog.show();
                        logSavePermissionEvent("ShowAlert");
                        // The custom view is put on the window after show(), so it takes the place
                        // of the dialog's own layout.
                        dialog.getWindow().setContentView(content);
                        View.OnClickListener closeListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                logSavePermissionEvent("AlertClose");
                                dialog.dismiss();
                            }
                        };
                        View.OnClickListener nextListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                                logSavePermissionEvent("AlertNext");
                                // A grant saves and a denial is only logged. An empty result, as
                                // the platform gives for an interrupted request, does nothing.
                                getActivity().requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1, new ESActivity.RequestPermissionsListener() {
                                    @Override
                                    public void onResult(int requestCode, String[] permissions, int[] grantResults) {
                                        if (permissions.length>0){
                                            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                                                logSavePermissionEvent("GrantStorage");
                                                saveItem();
                                            } else {
                                                logSavePermissionEvent("DenyStorage");
                                            }
                                        }
                                    }
                                });
                            }
                        };
                        closeBut.setOnClickListener(closeListener);
                        okBut.setOnClickListener(nextListener);
                    } else {
                        Intent intent=new Intent(getContext(), PermissionGuideActivity.class);
                        getContext().startActivity(intent);
                    }
                }else {
                   // Both branches save; the event only records whether the device predates
                   // runtime permissions.
                   if(Build.VERSION.SDK_INT<Build.VERSION_CODES.M){
                       logSavePermissionEvent("<6.0");
                   }else {
                       logSavePermissionEvent("HasPermission");
                   }
                    saveItem();
                }
            }

            private void saveItem() {
                // Reads the current cell at save time, so after a permission round trip it saves
                // whatever page is shown then.
                ImageSlideCell cell = (ImageSlideCell) viewPager.getCurrentCell();
                PictureItem item = cell.getItemData();
                if (item == null) {
                    ESEventAnalyses.event("Photo_Save", "Event", "ItemNull");
                    return;
                }
                if (item instanceof NativeAdPicture) {
                    ESEventAnalyses.event("Photo_Save", "Event", "Ad");
                    return;
                }
                // Save analytics are sent from ImageSavePanel's callback rather than here.
                ImageSavePanel panel = new ImageSavePanel(getContext(), item, () -> onSaved(item));
                getActivity().getMainPanel().addChild(panel);
            }

            private void onSaved(PictureItem item) {
                RecommendUpdater.instance.sendFavoriteUpdate("save", item);
                trackFavoriteAction("save");
            }

            private void runSave() {
                saveWithPermissionCheck();
            }

            private void logSavePermissionEvent(String label) {
                ESEventAnalyses.event("SystemPermission","SavePic",label);
            }

            @Override
            public void onClick(View v) {
                AdViewHelper.showCopyrightReminder(getActivity().getMainPanel(), () -> runSave(), null);
            }
        });
        funcbarFrame.setOnClickListener(R.id.wallpaper, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int currentapiVersion= Build.VERSION.SDK_INT;
                ImageSlideCell cell = (ImageSlideCell) viewPager.getCurrentCell();
                PictureItem item = cell.getItemData();
                if (item == null) {
                    ESEventAnalyses.event("SetWallpaper", "Label", "ItemNull");
                    return;
                }
                if (item instanceof NativeAdPicture) {
                    ESEventAnalyses.event("SetWallpaper", "Label", "Ad");
                    return;
                }
                // Only a cached copy can be used; with none, a toast is shown and nothing else
                // happens.
                File file = getImageFile(item);
                if (file == null) {
                    ESEventAnalyses.event("SetWallpaper", "Label", "PathEmpty");
                    Toast.makeText(getContext(), R.string.opensocial_share_unstart, Toast.LENGTH_SHORT).show();
                    return;
                }
                ESEventAnalyses.event("SetWallpaper", "Label", "FileExist");
                BitmapFactory.Options optionsdecode = new BitmapFactory.Options();
                optionsdecode.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(file.getAbsolutePath(), optionsdecode);

                //设置壁纸使用系统接口
                String newpath=ESFileUtils.getCacheFolder() + MD5Util.MD5Encode(item.getUrl(), null);
                // The output name is the MD5 of the full URL inside the cache folder, and both
                // paths use it. When the system setter succeeds the handler returns; when it
                // fails, control falls through to the in-app crop.
                if(AppConfig.isWallpaperUseSystem()) {
                    File newFile = new File(newpath);
                    ESFileUtils.copyFile(file,newFile);
                    if(SetWallpaper.setWallpaper(getActivity(), newFile, getContext().getPackageName() + ".fileprovider")){
                        ESEventAnalyses.event("SetWallpaper", "ManufacturerY", Build.MANUFACTURER+"_"+currentapiVersion);
                        return;
                    }
                    ESEventAnalyses.event("SetWallpaper", "ManufacturerN", Build.MANUFACTURER+"_"+currentapiVersion);
                }
                //使用我们自己写的裁剪页面设置壁纸
                final WallpaperManager instance = WallpaperManager.getInstance(getContext());
                // The crop is sized to the wallpaper manager's desired minimum and written to
                // newpath, and onSuccess then streams that file into the wallpaper.
                int metricsMinWidth = instance.getDesiredMinimumWidth();
                int metricsMinHeigh = instance.getDesiredMinimumHeight();
                String title = getContext().getString(R.string.cropimage_wallpaper_button);
                ESImageUtils.cropImage(getActivity(), Uri.fromFile(file), newpath, metricsMinWidth, metricsMinHeigh, title, new ESImageUtils.CropImageListener() {
                    @Override
                    public void onCancel() {
                        ESEventAnalyses.event("SetWallpaper", "Label", "CropCancel");
                    }

                    @Override
                    public void onSuccess() {
                        // try-with-resources closes the stream. Any failure, including a missing
                        // crop output, is logged with its text and shows no toast.
                        try (FileInputStream stream = new FileInputStream(newpath)) {
                            instance.setStream(stream);
                            ESEventAnalyses.event("SetWallpaper", "Label", "Success");
                            Toast.makeText(getContext(), R.string.wallpaper_set_success, Toast.LENGTH_SHORT).show();
                            RecommendUpdater.instance.sendFavoriteUpdate("wall", cell.getItemData());
                            trackFavoriteAction("wall");
                        } catch (Exception e) {
                            ESEventAnalyses.event("SetWallpaper", "Label", "Exception_" + e.toString());
                        }
                    }
                });
            }
        });
        // Share handling lives in ShareClickListener, which writes shareImageLoader and
        // socialShare on this frame.
        funcbarFrame.setOnClickListener(R.id.share, new ShareClickListener(this));
        // The position is set before the page listener is attached, so the posted call below runs
        // onItemSelected for it on a later pass of the main thread.
        viewPager.setCurrentItem(currentIndex);
        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                onItemSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        post(new Runnable() {
            @Override
            public void run() {
                onItemSelected(currentIndex);
            }
        });
        if (ESAdObject.isAdEnable("banner_imageslide")) {
            adLayout.setVisibility(View.VISIBLE);
            ViewGroup.LayoutParams params = adLayout.getLayoutParams();
            int height = ESBannerAdView.getBannerHeight();
            params.height = height;
            // The banner height is added to contentOffset as well as to the ad layout.
            contentOffset += height;
            adLayout.setLayoutParams(params);
            ESBannerAdView bannerAdView = new ESBannerAdView(getActivity());
            adLayout.addView(bannerAdView);
            bannerAdView.loadAd("banner_imageslide", "main", null);
        }
        RelativeLayout rl_hint = (RelativeLayout) findViewById(R.id.rl_slide_hint);
        SharedPreferences preferences = ESApplicationHelper.getInstance().getDefaultPreferences();
        // The swipe hint shows until its OK button is tapped once, and commit writes the flag
        // immediately.
        if (preferences.getBoolean("slide_hint_shown", false))
            rl_hint.setVisibility(View.GONE);
        else {
            rl_hint.setVisibility(View.VISIBLE);
            setOnClickListener(R.id.tv_hint_ok, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    preferences.edit().putBoolean("slide_hint_shown", true).commit();
                    rl_hint.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * 删除index出的数据
     */
    void removeItem(int index) {
        // Removes without refreshAll, so the bar and the neighbouring cells are not reloaded here.
        items.remove(index);
        viewPager.notifyDataSetChanged();
    }

    int getCurrentIndex() {
        // Reads the pager rather than currentIndex, which only holds the starting position.
        return viewPager.getCurrentItem();
    }

    /**
     * 将index转换为数据列表的index（即去掉其中广告位置）
     */
    int toDataPosition(int index) {
        // Counts the ad slots at or before index and subtracts them. Example: [P0, Ad, P1, P2, Ad,
        // P3] maps 3 to 2 and 5 to 3, and an ad position maps to the picture before it, so 1 maps
        // to 0. Indexes past the end are clamped to the last item, and an empty list returns -1.
        if (index >= items.size())
            index = items.size() - 1;
        int ret = index;
        for (; index >= 0; --index) {
            if (items.get(index) instanceof NativeAdPicture)
                --ret;
        }
        return ret;
    }
}
