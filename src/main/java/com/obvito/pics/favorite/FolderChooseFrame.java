/*
 * Shows a panel over the current screen where the user picks the favorite folder a picture should
 * go into, or creates a new one. On load it asks the folder sync manager to refresh. While a
 * remote sync runs it shows a progress view, then fills the list from the local favorite database;
 * on failure it offers a retry that starts over. Tapping a folder row writes the move to the
 * database and closes the panel, and creating a folder goes either through a separate creation
 * screen or directly from the search-word hint, with a sign-in prompt first for signed-out users.
 * Closing ends with a toast naming the picture's current folder.
 */
package com.obvito.pics.favorite;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.pic.sync.FolderSyncManager;
import app.pic.sync.FavoriteDataSource;

import com.bstoneinfo.pics.R;
import com.obvito.lib.account.ESAccountManager;
import com.obvito.lib.activity.ESActivity;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.common.connection.ESServerConnection;
import com.obvito.lib.panel.ESPanel;
import com.obvito.lib.ui.activity.ESFrameActivity;
import com.obvito.lib.ui.frame.ESFrame;
import com.obvito.lib.ui.view.ESRecyclerViewAdapter;
import com.obvito.lib.utils.StatusBarUtils;
import com.obvito.pics.data.LocalFolder;
import com.obvito.pics.data.PictureItem;
import com.obvito.pics.profile.SignInPromptPanel;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;

public class FolderChooseFrame extends ESFrame {
    /**
     * The picture being filed. Its url path is the favorite key for every database move, and its
     * searchWord drives both the hint and the promoted row in the list.
     */
    private PictureItem target;
    private RecyclerView folderList;
    private ESRecyclerViewAdapter adapter;
    /**
     * Rows as last built by loadFolders; the field is replaced by a new list on each load rather
     * than edited in place.
     */
    private List<FolderItemView.FolderItem> folders;
    private TextView hintView;

    /**
     * Kept in a field so the listener can remove itself in succ or onFailed, and so destroy can
     * detach it if the panel closes while a sync is still running.
     */
    private FolderSyncManager.FolderSyncListener syncListener;

    /**
     * Private: frames are built and attached through show.
     */
    private FolderChooseFrame(Context act, PictureItem target) {
        super(act, R.layout.folder_choose_frame);
        this.target = target;
        setBackActionType(ESPanel.BackActionType.DISMISS);
        hintView = findViewById(R.id.tv_hint);
        // The hint offers to create a folder named after the search word, so it is hidden when
        // there is no word; showFolders hides it later as well if a folder with that name already
        // exists.
        if (TextUtils.isEmpty(target.searchWord)) {
            hintView.setVisibility(View.GONE);
        } else {
            hintView.setText(act.getString(R.string.folder_create_prompt, target.searchWord));
        }

        setOnClickListener(com.obvito.lib.R.id.iv_close, this::onCloseClicked);
        setOnClickListener(com.obvito.lib.R.id.topArea, this::onOutsideClicked);
        setOnClickListener(R.id.ll_create, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ESEventAnalyses.event("FavoriteFolder", "ChooseFolder", "clickcreate");
                // Signed-out users see a sign-in prompt first. After a successful sign-in the
                // creation screen opens and the folder list is synced again; an unsuccessful
                // result does nothing.
                if (!ESAccountManager.sharedInstance.isSignin()) {
                    SignInPromptPanel.showOnRoot(getActivity(), "ChooseFolder-Create", null, getContext().getString(R.string.folder_login_hint), new SignInPromptPanel.SignInCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                openCreateFolder();
                                syncAndLoad();
                            }
                        }
                    });
                } else {
                    openCreateFolder();
                }
            }
        });
        setOnClickListener(R.id.tv_hint, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ESEventAnalyses.event("FavoriteFolder", "ChooseFolder", "clickprompt");
                // Same sign-in gate as the create row, but the folder is created straight from the
                // search word without opening another screen.
                if (!ESAccountManager.sharedInstance.isSignin()) {
                    SignInPromptPanel.showOnRoot(getActivity(), "ChooseFolder-Prompt", null, getContext().getString(R.string.folder_login_hint), new SignInPromptPanel.SignInCallback() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                createFolderFromHint("Hint");
                                syncAndLoad();
                            }
                        }
                    });
                } else {
                    createFolderFromHint("Hint");
                }
            }
        });
        // Pushes the panel below the status bar by setting its top margin to the bar's height.
        View frame = findViewById(R.id.folder_frame);
        ViewGroup.MarginLayoutParams frameParam = (ViewGroup.MarginLayoutParams) frame.getLayoutParams();
        frameParam.topMargin = StatusBarUtils.getStatusBarHeight(getContext());
        frame.setLayoutParams(frameParam);

        folderList = findViewById(R.id.rv_folders);
        adapter = new ESRecyclerViewAdapter() {
            @Override
            protected FolderItemView createItemView(ViewGroup parent, int viewType) {
                return new FolderItemView(parent.getContext()) {
                    @Override
                    protected void onFolderClick(FolderItemView.FolderItem item) {
                        // A null folderId is the default entry: nothing is written and the panel
                        // just closes, leaving the favorite where it was. Otherwise the favorite
                        // is moved and the target folder's update time is set to server time.
                        if (item.folderId != null) {
                            FavoriteDatabase folderDao = new FavoriteDatabase();
                            folderDao.moveFavoriteToFolder(target.getUrlPath(), item.folderId);
                            folderDao.setFolderUpdateTime(item.folderId, ESServerConnection.getServerTime());
                            ESEventAnalyses.event("FavoriteFolder", "ChooseFolder", "clickothers");
                        } else {
                            ESEventAnalyses.event("FavoriteFolder", "ChooseFolder", "clickdefault");
                        }
                        // dismiss shows the toast for the resulting folder, which it reads back
                        // from the database after the move above.
                        FolderChooseFrame.this.dismiss();
                    }
                };
            }
        };
        folderList.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        folderList.setAdapter(adapter);
        // Starts empty so onSyncFinished skips reloading until a first load has produced rows.
        folders = new ArrayList<>();
    }

    /**
     * Chooses between waiting for a remote sync and showing local data at once, based on what
     * syncFolders returns. On true, the list is hidden behind a progress view until the listener
     * fires; on false, the database rows are shown immediately.
     */
    private void syncAndLoad() {
        View syncLayout = findViewById(R.id.sync_layout);
        FolderSyncManager manager = FolderSyncManager.INSTANCE;
        if (manager.syncFolders()) {
            folderList.setVisibility(View.GONE);
            syncLayout.setVisibility(View.VISIBLE);
            View progressView = syncLayout.findViewById(com.obvito.lib.R.id.progressbar);
            View refreshView = syncLayout.findViewById(com.obvito.lib.R.id.refresh);
            progressView.setVisibility(View.VISIBLE);
            refreshView.setVisibility(View.GONE);

            ESEventAnalyses.event("FavoriteFolder", "ChooseFolder", "RequestRemote");
            // The listener is assigned to the field in the same expression so its callbacks can
            // remove themselves by reference; each retry registers a new one.
            manager.addListener(syncListener = new FolderSyncManager.FolderSyncListener() {
                @Override
                public void succ() {
                    ESEventAnalyses.event("FavoriteFolder", "FolderList", "RequestSucc");
                    FolderSyncManager.INSTANCE.removeListener(syncListener);
                    syncLayout.setVisibility(View.GONE);
                    folderList.setVisibility(View.VISIBLE);
                    showFolders();
                }

                @Override
                public void onFailed() {
                    ESEventAnalyses.event("FavoriteFolder", "FolderList", "RequestFail");
                    FolderSyncManager.INSTANCE.removeListener(syncListener);
                    progressView.setVisibility(View.GONE);
                    refreshView.setVisibility(View.VISIBLE);
                    // Retrying re-enters syncAndLoad, which resets the progress and refresh views
                    // and registers a fresh listener.
                    setOnClickListener(refreshView, FolderChooseFrame.this::onRetry);
                }
            });
        } else {
            syncLayout.setVisibility(View.GONE);
            showFolders();
        }
    }

    private void onRetry(View v) {
        ESEventAnalyses.event("FavoriteFolder", "FolderList", "RequestRetry");
        syncAndLoad();
    }

    private void onCloseClicked(View v) {
        ESEventAnalyses.event("FavoriteFolder", "ChooseFolder", "close");
        dismiss();
    }

    private void onOutsideClicked(View v) {
        ESEventAnalyses.event("FavoriteFolder", "ChooseFolder", "outside");
        dismiss();
    }

    /**
     * Handles the FAVORITE_SYNC_FINISHED notification registered in onLoad. It does nothing until
     * a load has produced rows. Otherwise it rebuilds the rows on a background thread and swaps
     * them into the adapter on the UI thread, because views may only be changed there.
     */
    private void onSyncFinished(Observable o, Object arg) {
        if (folders.size() > 0) {
            new Thread() {
                private void updateAdapter() {
                    adapter.clear();
                    adapter.append(folders, 0);
                }

                @Override
                public void run() {
                    loadFolders();
                    getActivity().runOnUiThread(() -> updateAdapter());
                }
            }.start();
        }
    }

    /**
     * Builds the rows from the database, asking for one preview picture per folder. A folder whose
     * name equals the search word is inserted at index 1, directly after the first row, instead of
     * keeping database order. For example, rows A, B, C with C matching become A, C, B. The method
     * returns whether such a match was found.
     */
    private boolean loadFolders() {
        List<FolderItemView.FolderItem> loaded = new ArrayList<>();
        FavoriteDatabase folderDao = new FavoriteDatabase();
        List<LocalFolder> localFolders = folderDao.getFoldersWithPreview(1, false);
        boolean hasDuplicatedFolder = false;
        for (LocalFolder f : localFolders) {
            // The last argument marks a row as the default entry when its folder id is null or
            // empty.
            FolderItemView.FolderItem item = new FolderItemView.FolderItem(f.getFolderId(), f.getFolderName(), f.getImageCount(), f.pictures, TextUtils.isEmpty(f.getFolderId()));
            if (TextUtils.equals(f.getFolderName(), target.searchWord)) {
                loaded.add(1, item);
                hasDuplicatedFolder = true;
            } else {
                loaded.add(item);
            }
        }
        // The field is replaced in a single assignment once the list is complete.
        folders = loaded;
        return hasDuplicatedFolder;
    }

    /**
     * Loads rows, hides the hint when a folder named after the search word already exists, logs
     * the load time and row count, and then replaces the adapter contents.
     */
    private void showFolders() {
        long startTime = System.currentTimeMillis();
        boolean hasDuplicated = loadFolders();
        if (hasDuplicated) {
            hintView.setVisibility(View.GONE);
        }
        // Loading time is reported in coarse buckets, capped at 5000 ms
        long time = System.currentTimeMillis() - startTime;
        // Under 500 ms the time rounds down to 50 ms steps, and under 5000 ms to 500 ms steps. For
        // example, 237 ms becomes 200, 1730 ms becomes 1500, and 6200 ms becomes 5000.
        if (time < 500) {
            time = (time / 50) * 50;
        } else if (time < 5000) {
            time = (time / 500) * 500;
        } else {
            time = 5000;
        }
        // The folder count is also rounded down to tens, so 23 folders loaded in 237 ms are logged
        // as "20:200".
        ESEventAnalyses.event("FavoriteFolder", "FolderChooseTime", ((folders.size() / 10) * 10) + ":" + time);
        adapter.clear();
        adapter.append(folders, 0);
    }

    /**
     * Builds the frame and attaches it to the activity's main frame. Any failure while attaching
     * is reported to analytics instead of thrown, so the caller simply sees nothing open.
     */
    public static void show(ESFrameActivity activity, PictureItem target) {
        FolderChooseFrame frame = new FolderChooseFrame(activity, target);
        try {
            activity.getMainFrame().addChild(frame);
        } catch (Throwable e) {
            ESEventAnalyses.reportError(e);
        }
    }

    /**
     * Reads the favorite's current folder back from the database. An empty id means the default
     * folder; otherwise the folder's name replaces "%1" in the message. If the id points to no
     * stored folder, no toast appears.
     */
    private void showAddToToast() {
        FavoriteDatabase folderDao = new FavoriteDatabase();
        String folderId = folderDao.getFavoriteFolderId(target.getUrlPath());
        if (TextUtils.isEmpty(folderId)) {
            Toast.makeText(getContext(), R.string.favorite_addto_default, Toast.LENGTH_SHORT).show();
        } else {
            LocalFolder folder = folderDao.getFolder(folderId);
            if (folder != null) {
                String string = getContext().getString(R.string.favorite_addto_others).replace("%1", folder.getFolderName());
                Toast.makeText(getContext(), string, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Opens the creation screen with the picture's key, search word, thumbnail and url. The result
     * listener is installed on the activity before the screen starts, and only a result with
     * request code 400 and RESULT_OK closes this panel.
     */
    private void openCreateFolder() {
        Intent intent = new Intent(getActivity(), FolderCreateActivity.class);
        intent.putExtra("favorite_key", target.getUrlPath());
        intent.putExtra("search_word", target.searchWord);
        intent.putExtra("thumb_url", target.getThumbUrl());
        intent.putExtra("url", target.getUrl());
        intent.putExtra("source", 0);
        getActivity().setActivityResultListener(new ESActivity.ActivityResultListener() {
            @Override
            public void onResult(int requestCode, int resultCode, Intent data) {
                if (requestCode == 400 && resultCode == Activity.RESULT_OK) {
                    dismiss();
                }
            }
        });
        getActivity().startActivityForResult(intent, 400);
    }

    /**
     * Does nothing when there is no search word. Otherwise the callback moves the favorite into
     * the folder whether it already existed or was just created, then closes the panel; a failed
     * creation leaves the panel open and shows a toast.
     */
    private void createFolderFromHint(String source) {
        if (target.searchWord != null) {
            ESEventAnalyses.event("FolderCreateClick", "From", "HintInChoose");
            FolderCreator.createFolder(getActivity(), target.searchWord, new FolderCreator.CreateCallback() {
                @Override
                public void onResult(boolean existed, boolean realCreate, String folderId) {
                    if (existed || realCreate) {
                        FavoriteDatabase favoriteDatabase = new FavoriteDatabase();
                        favoriteDatabase.moveFavoriteToFolder(target.getUrlPath(), folderId);
                        dismiss();
                    } else {
                        Toast.makeText(getContext(), getContext().getResources().getString(R.string.folder_create_failed), Toast.LENGTH_SHORT).show();
                    }
                }
            }, source);
        }
    }

    /**
     * Shows the destination toast before the normal back handling runs.
     */
    @Override
    public boolean back() {
        ESEventAnalyses.event("FavoriteFolder", "ChooseFolder", "back");
        showAddToToast();
        return super.back();
    }

    /**
     * Detaches this frame's listener from the singleton sync manager, then uploads any favorite
     * changes still pending.
     */
    @Override
    protected void destroy() {
        FolderSyncManager.INSTANCE.removeListener(syncListener);
        FavoriteDataSource.INSTANCE.uploadIfPending();
        super.destroy();
    }

    @Override
    public void dismiss() {
        showAddToToast();
        super.dismiss();
    }

    /**
     * After the first load starts, registers for sync-finished notifications so that later ones
     * refresh the list.
     */
    @Override
    protected void onLoad() {
        super.onLoad();
        ESEventAnalyses.event("FavoriteFolder", "ChooseFolder", "Show");
        syncAndLoad();
        ESApplicationHelper.defaultNotificationCenter.addObserver(this, "FAVORITE_SYNC_FINISHED", this::onSyncFinished);
    }
}
