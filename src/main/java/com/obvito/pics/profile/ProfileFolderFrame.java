/*
 * Builds the profile page: a header frame above a two-column grid of favorite folders, ending with
 * a "create folder" tile. requestFolders asks FolderSyncManager for a remote sync and registers a
 * one-shot listener whose success calls loadFolders. loadFolders starts a FolderLoadTask that
 * reads the local FavoriteDatabase on a background thread and posts the folders back to the UI
 * thread. When a sync cannot be started, callers fall back to loadFolders directly. folderRequest
 * marks a pending sync and blocks local loads until it answers, while loadTask lets a newer local
 * load cancel an older one. Resume, account events and FAVORITE_SYNC_FINISHED all restart this
 * flow.
 */
package com.obvito.pics.profile;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;

import com.bstoneinfo.pics.R;
import com.obvito.lib.account.ESAccountManager;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.common.connection.ESServerConnection;
import com.obvito.lib.panel.ESRecyclerPanel;
import com.obvito.lib.ui.frame.ESFrame;
import com.obvito.lib.utils.ESUtils;
import com.obvito.lib.view.ESImageView;
import com.obvito.lib.view.ESRecyclerView;
import com.obvito.pics.app.Callback;
import com.obvito.pics.data.LocalFolder;
import com.obvito.pics.data.PictureItem;
import com.obvito.pics.favorite.FavoriteDatabase;
import com.obvito.pics.favorite.FolderCreateActivity;
import com.obvito.pics.favorite.FolderEditActivity;
import com.obvito.pics.favorite.FolderImageListActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

import ads.ui.ImageLoader;
import app.pic.sync.FavoriteDataSource;
import app.pic.sync.FolderSyncManager;

public class ProfileFolderFrame extends ESFrame implements Callback {

    /**
     * Holds the header and the folder panel, which are added in onLoad.
     */
    private final LinearLayout headerContainer;
    private final View loadingLayout;
    private final View refreshLayout;
    private final ESRecyclerPanel folderPanel;
    /**
     * Non-null exactly while a remote sync is pending. It is cleared by succ, onFailed and
     * sign-out.
     */
    private FolderSyncManager.FolderSyncListener folderRequest;
    /**
     * Stays false until the first local load starts, and is set false again on sign-in. The next
     * load then passes false to the database query and resets folder update times.
     */
    private boolean folderListLoaded;
    /**
     * The most recent local load, or null once its results have been shown.
     */
    private FolderLoadTask loadTask;
    private final ProfileHeaderFrame headerFrame;

    public ProfileFolderFrame(Context context) {
        super(context, R.layout.profile);
        headerFrame = new ProfileHeaderFrame(getContext());
        headerContainer = findViewById(R.id.linearLayout);
        loadingLayout = findViewById(R.id.loading_layout);
        refreshLayout = findViewById(R.id.refresh_layout);
        // Two spans; the margins in BaseItemHolder assume even positions are the left column.
        GridLayoutManager manager = new GridLayoutManager(context, 2);
        folderPanel = new ESRecyclerPanel(context, manager);
        // Adapter items are matched to holders by their class, so only FolderItem and
        // CreateFolderEntry can be displayed.
        folderPanel.getAdapter().addViewHolderCreator(FolderItem.class, this::createFolderHolder);
        folderPanel.getAdapter().addViewHolderCreator(CreateFolderEntry.class, this::createCreateHolder);
    }

    private ESRecyclerView.ViewHolder createFolderHolder(ViewGroup parent) {
        return new FolderHolder(parent);
    }

    private ESRecyclerView.ViewHolder createCreateHolder(ViewGroup parent) {
        return new CreateFolderHolder(parent);
    }

    /**
     * Retry prefers a remote sync, and falls back to the local database only if a sync cannot
     * start.
     */
    private void onRetryClick(View v) {
        ESEventAnalyses.event("FavoriteFolder", "FolderList", "RequestRetry");
        if (!requestFolders()) {
            loadFolders();
        }
    }

    private void onFavoriteSync(Observable o, Object arg0) {
        loadFolders();
    }

    private final ESAccountManager.IAccountListener accountListener = new ESAccountManager.IAccountListener() {

        @Override
        public void verifyWillStart() {
        }

        @Override
        public void verifyDidFail() {
        }

        @Override
        public void verifyDidFinish(ESAccountManager.VerifyParameter verifyParameter) {
            // The return value is ignored here, so if a sync cannot start, no local reload
            // follows.
            requestFolders();
        }

        @Override
        public void signinWillFinish(ESAccountManager.SigninParameter signinParameter) {

        }

        @Override
        public void signinSubThreadTask(ESAccountManager.SigninParameter signinParameter) {

        }

        @Override
        public void signinDidFinish(ESAccountManager.SigninParameter signinParameter) {
            // The list is emptied so the loading indicator appears (it shows only for an empty
            // list), and the flag is cleared so the next local load counts as the first.
            folderListLoaded = false;
            folderPanel.getAdapter().clear();
            if (!requestFolders()) {
                loadFolders();
            }
        }

        @Override
        public void signoutWillFinish() {

        }

        @Override
        public void signoutSubThreadTask() {

        }

        @Override
        public void signoutDidFinish() {
            if (folderRequest != null) {
                FolderSyncManager.INSTANCE.removeListener(folderRequest);
                // The sign-out drops the pending sync without an answer; a stale request would
                // keep every later load and sync from starting.
                folderRequest = null;
            }
        }
    };

    /**
     * This returns early while a sync is pending, because succ calls it again once the sync
     * answers. The spinner is shown only for an empty list, and the retry view is always hidden.
     */
    private void loadFolders() {
        if (folderRequest != null) {
            return;
        }
        if (folderPanel.getAdapter().getItemCount() == 0) {
            loadingLayout.setVisibility(View.VISIBLE);
        }
        refreshLayout.setVisibility(View.GONE);
        if (loadTask != null) {
            // Cancelling only marks the old task. Its thread still runs its database work, and its
            // results are dropped in showFolders.
            loadTask.cancelled = true;
        }
        // Constructing the task starts its thread.
        loadTask = new FolderLoadTask();
    }

    private class FolderLoadTask {
        boolean cancelled;
        // Copy of folderListLoaded taken on the thread that starts the task; the background load
        // reads only this copy.
        final boolean loaded = folderListLoaded;

        FolderLoadTask() {
            // Field initializers run before the constructor body, so `loaded` has already captured
            // the old value. The first task therefore reads false, and every later task reads true
            // until sign-in clears the flag.
            folderListLoaded = true;
            final long startTime = System.currentTimeMillis();
            new Thread(() -> {
                loadLocalFolders(startTime);
            }).start();
        }

        private void loadLocalFolders(long startTime) {
            List<FolderItem> folderItems = new ArrayList<>();
            FavoriteDatabase db = new FavoriteDatabase();
            // Asks for four preview pictures per folder, matching the four image slots in
            // FolderHolder.
            List<LocalFolder> localFolders = db.getFoldersWithPreview(4, loaded);
            for (LocalFolder localFolder : localFolders) {
                folderItems.add(new FolderItem(localFolder.getFolderId(), localFolder.getFolderName(), localFolder.getImageCount(), localFolder.pictures));
            }
            // The reset happens only on the first load, or on the first load after a sign-in.
            if (!loaded) {
                db.resetFolderLastUpdateTime();
            }

            // The duration is bucketed for analytics: 347 ms becomes 300, 4820 ms becomes 4000,
            // and anything from 10 s up becomes 10000. The folder count is floored to tens, so 23
            // folders and 4820 ms are logged as "20:4000".
            long duration = System.currentTimeMillis() - startTime;
            if (duration < 1000) {
                duration = duration / 100 * 100;
            } else if (duration < 10 * 1000) {
                duration = duration / 1000 * 1000;
            } else {
                duration = 10 * 1000;
            }
            ESEventAnalyses.event("FavoriteFolder", "FolderListTime", localFolders.size() / 10 * 10 + ":" + duration);

            // The adapter and views are touched only on the UI thread, where the cancelled flag is
            // also checked.
            getActivity().runOnUiThread(() -> showFolders(folderItems));
        }

        private void showFolders(List<FolderItem> folderItems) {
            // A superseded task leaves loadTask alone, because the field now belongs to the newer
            // task.
            if (cancelled) {
                return;
            }
            loadingLayout.setVisibility(View.GONE);
            loadTask = null;
            folderPanel.getAdapter().clear();
            folderPanel.getAdapter().append(folderItems);
            // The create tile is always appended last, even when there are no folders.
            folderPanel.getAdapter().append(new CreateFolderEntry());
        }
    }

    /**
     * Returns true when a sync is already pending or has just started. It returns false only when
     * syncFolders refuses, which tells callers to load locally instead.
     */
    private boolean requestFolders() {
        if (folderRequest != null) {
            return true;
        }
        FolderSyncManager folderSyncManager = FolderSyncManager.INSTANCE;
        if (!folderSyncManager.syncFolders()) {
            return false;
        }
        ESEventAnalyses.event("FavoriteFolder", "FolderList", "RequestRemote");
        // With folders already listed, they stay visible during the sync and no spinner is shown.
        if (folderPanel.getAdapter().getItemCount() == 0) {
            loadingLayout.setVisibility(View.VISIBLE);
            refreshLayout.setVisibility(View.GONE);
        }
        folderRequest = new FolderSyncManager.FolderSyncListener() {
            @Override
            public void succ() {
                ESEventAnalyses.event("FavoriteFolder", "FolderList", "RequestSucc");
                // folderRequest must be null before loadFolders runs, or its guard would return
                // without loading.
                FolderSyncManager.INSTANCE.removeListener(folderRequest);
                folderRequest = null;
                loadFolders();
            }

            @Override
            public void onFailed() {
                ESEventAnalyses.event("FavoriteFolder", "FolderList", "RequestFail");
                FolderSyncManager.INSTANCE.removeListener(folderRequest);
                folderRequest = null;
                loadingLayout.setVisibility(View.GONE);
                // The retry view is shown after a failure even when older folders are still
                // listed.
                refreshLayout.setVisibility(View.VISIBLE);
            }
        };
        folderSyncManager.addListener(folderRequest);
        return true;
    }

    @Override
    public void onComplete() {
        ESEventAnalyses.event("ProfileHomePage");
    }

    @Override
    protected void destroy() {
        ESAccountManager.sharedInstance.removeSignListener(accountListener);
        FolderSyncManager.INSTANCE.removeListener(folderRequest);
        super.destroy();
    }

    public int getBadgeCount() {
        return BadgeManager.getBadgeCount();
    }

    @Override
    protected void onLoad() {
        super.onLoad();
        // The header goes at index 0. The panel takes the remaining height through its zero height
        // and weight of 1.
        addChild(headerFrame, headerContainer, 0);
        addChild(folderPanel, headerContainer, new LinearLayout.LayoutParams(-1, 0, 1));
        ESUtils.setOnClickListener(refreshLayout, this::onRetryClick);
        ESAccountManager.sharedInstance.addSignListener(accountListener);
        ESApplicationHelper.defaultNotificationCenter.addObserver(this, "FAVORITE_SYNC_FINISHED", this::onFavoriteSync);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Every resume triggers a sync, or a local load when a sync cannot start. Signed-in users
        // also get a fetchFarPics call.
        if (ESAccountManager.sharedInstance.isSignin()) {
            FavoriteDataSource.INSTANCE.fetchFarPics();
        }
        if (!requestFolders()) {
            loadFolders();
        }
    }

    /**
     * An empty or null id marks the default folder: its edit button is hidden and its click is
     * logged as "Default".
     */
    private class FolderItem {
        final String id;
        final String title;
        final int count;
        final List<PictureItem> images;

        FolderItem(String id, String title, int count, List<PictureItem> pictures) {
            this.id = id;
            this.title = title;
            this.count = count;
            // Only the first four pictures are kept; six pictures become a sublist of the first
            // four.
            if (pictures.size() > 4) {
                pictures = pictures.subList(0, 4);
            }
            this.images = pictures;
        }
    }

    private class BaseItemHolder<T> extends ESRecyclerView.ViewHolder<T> {
        private final RelativeLayout itemBg;

        public BaseItemHolder(@NonNull ViewGroup parent, int layoutId) {
            super(parent, layoutId);
            itemBg = findViewById(R.id.item_bg);
        }

        @Override
        protected void bind(int position, T data) {
            ViewGroup.MarginLayoutParams itemLayoutParams = (ViewGroup.MarginLayoutParams) itemBg.getLayoutParams();
            // Even positions are the left column. Position 0 gets 12dp left and 6dp right, and
            // position 1 gets 6dp left and 12dp right, which leaves a 12dp gap between the
            // columns. Only the first row, positions 0 and 1, gets a 12dp top margin.
            if (position % 2 == 0) {
                itemLayoutParams.leftMargin = ESUtils.dip2px(12);
                itemLayoutParams.rightMargin = ESUtils.dip2px(6);
            } else {
                itemLayoutParams.leftMargin = ESUtils.dip2px(6);
                itemLayoutParams.rightMargin = ESUtils.dip2px(12);
            }
            itemLayoutParams.topMargin = position <= 1 ? ESUtils.dip2px(12) : 0;
            itemBg.setLayoutParams(itemLayoutParams);
        }
    }

    private class FolderHolder extends BaseItemHolder<FolderItem> {
        private final int[] itemIconIds = {R.id.iv_image1, R.id.iv_image2, R.id.iv_image3, R.id.iv_image4};
        private final ESImageView[] itemImages = new ESImageView[4];
        private final TextView titleView;
        private final TextView countView;
        private final TextView editView;

        public FolderHolder(@NonNull ViewGroup parent) {
            super(parent, R.layout.folder_item_view);
            for (int i = 0; i < 4; i++) {
                itemImages[i] = findViewById(itemIconIds[i]);
            }
            titleView = findViewById(com.obvito.lib.R.id.tv_title);
            countView = findViewById(R.id.tv_count);
            editView = findViewById(R.id.tv_edit);
        }

        @Override
        protected void bind(int position, final FolderItem data) {
            super.bind(position, data);
            // Slots past the picture count are cleared so that recycled holders do not show images
            // from another folder.
            for (int i = 0; i < 4; ++i) {
                if (i < data.images.size()) {
                    ImageLoader il = new ImageLoader(itemImages[i], data.images.get(i));
                    il.load();
                } else {
                    itemImages[i].setImageBitmap(null);
                }
            }
            titleView.setText(data.title);
            countView.setText(String.valueOf(data.count));
            ESUtils.setOnClickListener(itemView, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A folder with a non-null id is stamped with the server time before it opens.
                    if (data.id != null) {
                        new FavoriteDatabase().setFolderUpdateTime(data.id, ESServerConnection.getServerTime());
                    }

                    // Logged as NotLogin when signed out, otherwise as Default for an empty id or
                    // Others.
                    ESEventAnalyses.event("MyProfile_FolderClick", "mode",
                            !ESAccountManager.sharedInstance.isSignin() ? "NotLogin" : TextUtils.isEmpty(data.id) ? "Default" : "Others");
                    Intent intent = new Intent(getContext(), FolderImageListActivity.class);
                    intent.putExtra("folder_id", data.id);
                    ProfileFolderFrame.this.getActivity().startActivityForResult(intent, 0);
                }
            });
            editView.setVisibility(TextUtils.isEmpty(data.id) ? View.GONE : View.VISIBLE);
            ESUtils.setOnClickListener(editView, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ESEventAnalyses.event("FolderEdit");
                    Intent intent = new Intent(getContext(), FolderEditActivity.class);
                    intent.putExtra("folder_id", data.id);
                    ProfileFolderFrame.this.getActivity().startActivityForResult(intent, 0);
                }
            });
        }
    }

    private class CreateFolderEntry {
    }

    private class CreateFolderHolder extends BaseItemHolder<CreateFolderEntry> {

        public CreateFolderHolder(@NonNull ViewGroup parent) {
            super(parent, R.layout.folder_create_item_view);
        }

        /**
         * When signed out, a sign-in prompt is shown, and the creation screen opens only after the
         * login succeeds.
         */
        private void onCreateClick(View v) {
            ESAccountManager accountManager = ESAccountManager.sharedInstance;
            if (!accountManager.isSignin()) {
                SignInPromptPanel.showOnRoot(ProfileFolderFrame.this.getActivity(), "FolderList-Create", null, getContext().getString(R.string.folder_login_hint), this::onLoginResult);
            } else {
                openCreateFolder();
            }
        }

        private void onLoginResult(boolean result) {
            if (result) {
                openCreateFolder();
            }
        }

        /**
         * After the creation screen returns, the grid scrolls to the top whatever the result.
         */
        private void onCreateActivityResult(int requestCode, int resultCode, Intent data) {
            folderPanel.getRecyclerView().scrollToPosition(0);
        }

        private void openCreateFolder() {
            Intent intent = new Intent(getContext(), FolderCreateActivity.class);
            intent.putExtra("source", 2);
            ProfileFolderFrame.this.getActivity().startActivityForResult(intent, this::onCreateActivityResult);
        }

        @Override
        protected void bind(int position, CreateFolderEntry data) {
            super.bind(position, data);
            View buttonView = findViewById(R.id.ll_create);
            // The click listener is set again on every bind of the holder.
            ProfileFolderFrame.this.setOnClickListener(buttonView, this::onCreateClick);
        }
    }

}
