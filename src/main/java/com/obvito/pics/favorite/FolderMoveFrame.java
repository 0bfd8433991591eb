/*
 * Shows a panel for moving the given favorite pictures to another folder. On load it lists every
 * stored folder except the current one, each with a one-picture preview. Tapping a row makes it
 * the only selected folder and enables the Move button. The create entry asks the user to sign in
 * if needed, then opens FolderCreateActivity; on an OK result it inserts the new folder near the
 * top, already selected. Move rewrites each picture's folder in the database when the target
 * differs from the current one, calls the onMoved hook, shows a toast naming the destination and
 * dismisses. selectedFolder is the state shared by row clicks, folder creation and the Move
 * handler.
 */
package com.obvito.pics.favorite;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bstoneinfo.pics.R;
import com.obvito.lib.account.ESAccountManager;
import com.obvito.lib.activity.ESActivity;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.panel.ESPanel;
import com.obvito.lib.ui.frame.ESFrame;
import com.obvito.lib.ui.view.ESRecyclerViewAdapter;
import com.obvito.lib.utils.StatusBarUtils;
import com.obvito.pics.data.LocalFolder;
import com.obvito.pics.data.PictureItem;
import com.obvito.pics.favorite.FolderItemView.FolderItem;
import com.obvito.pics.profile.SignInPromptPanel;

import java.util.ArrayList;
import java.util.List;

public class FolderMoveFrame extends ESFrame {

    private RecyclerView recyclerView;
    private ESRecyclerViewAdapter adapter;
    private List<PictureItem> items;
    private String currentFolderId;
    /**
     * Null until a row is chosen or a folder is created; the Move button stays disabled while it
     * is null, which keeps the Move handler from reading a missing folder.
     */
    private FolderItem selectedFolder;
    private List<FolderItem> folders;

    public FolderMoveFrame(final ViewGroup parent, String currentFolderId, List<PictureItem> items) {
        super(parent.getContext(), R.layout.folder_move_frame);
        this.currentFolderId = currentFolderId;
        this.items = items;
        setBackActionType(ESPanel.BackActionType.DISMISS);
        setOnClickListener(com.obvito.lib.R.id.iv_close, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloseClick(v);
            }
        });
        setOnClickListener(com.obvito.lib.R.id.topArea, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOutsideClick(v);
            }
        });
        setOnClickListener(R.id.ll_create, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A signed-out user sees the sign-in prompt, and creation continues only if the
                // callback reports a successful sign-in.
                if (!ESAccountManager.sharedInstance.isSignin()) {
                    SignInPromptPanel.show(getActivity(), parent, "MoveFolder-Create", null, getContext().getString(R.string.folder_login_hint), new SignInPromptPanel.SignInCallback() {
                        @Override
                        public void onResult(boolean signIn) {
                            if (signIn) {
                                startCreateFolder();
                            }
                        }
                    });
                } else {
                    startCreateFolder();
                }
            }
        });
        setOnClickListener(R.id.rl_move, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String targetFolderId = selectedFolder.folderId;
                // Choosing the folder the pictures are already in skips the database writes,
                // onMoved and the event, but still shows the toast and dismisses.
                if (!TextUtils.equals(currentFolderId, targetFolderId)) {
                    FavoriteDatabase db = new FavoriteDatabase();
                    for (int i = 0; i < FolderMoveFrame.this.items.size(); ++i) {
                        PictureItem pictureItem = FolderMoveFrame.this.items.get(i);
                        db.moveFavoriteToFolder(pictureItem.getUrlPath(), targetFolderId);
                    }
                    onMoved();
                    // The event is labeled by direction. An empty current id gives DefaultToOther;
                    // otherwise an empty target gives OtherToDefault and any other target
                    // OtherToOther. For example, current "f1" with a null target logs
                    // OtherToDefault.
                    if (TextUtils.isEmpty(currentFolderId)) {
                        ESEventAnalyses.event("FolderMove", "action", "DefaultToOther");
                    } else {
                        ESEventAnalyses.event("FolderMove", "action", TextUtils.isEmpty(targetFolderId) ? "OtherToDefault" : "OtherToOther");
                    }
                }
                // An empty target id stands for the default folder. For other folders the name is
                // looked up, and no toast appears if the folder is not found.
                if (TextUtils.isEmpty(targetFolderId)) {
                    Toast.makeText(getContext(), R.string.favorite_moveto_default, Toast.LENGTH_SHORT).show();
                } else {
                    LocalFolder localFolder = new FavoriteDatabase().getFolder(targetFolderId);
                    if (localFolder != null) {
                        // The literal "%1" in the string resource is replaced by plain text
                        // substitution, not by format arguments.
                        Toast.makeText(getContext(), getContext().getString(R.string.favorite_moveto_others).replace("%1", localFolder.getFolderName()), Toast.LENGTH_SHORT).show();
                    }
                }
                dismiss();
            }
        });
        View folderFrame = findViewById(R.id.folder_frame);
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) folderFrame.getLayoutParams();
        // The top margin is set to the status bar height so the folder panel starts below the
        // status bar.
        mlp.topMargin = StatusBarUtils.getStatusBarHeight(getContext());
        folderFrame.setLayoutParams(mlp);
        recyclerView = (RecyclerView) findViewById(R.id.rv_folders);
        adapter = new ESRecyclerViewAdapter() {
            @Override
            protected FolderItemView createItemView(ViewGroup parent, int viewType) {
                return new FolderItemView(parent.getContext()) {
                    @Override
                    protected void onFolderClick(FolderItem folder) {
                        // Clears the previous choice so at most one folder is selected.
                        // notifyDataSetChanged then rebinds every row so check icons and colors
                        // match.
                        if (selectedFolder != null) {
                            selectedFolder.selected = false;
                        }
                        folder.selected = true;
                        selectedFolder = folder;
                        notifyDataSetChanged();
                        updateMoveButtons();
                    }
                };
            }
        };
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(adapter);
        folders = new ArrayList<>();
        // Called once with nothing selected, so Move starts disabled.
        updateMoveButtons();
    }

    private void onCloseClick(View v) {
        ESEventAnalyses.event("FavoriteFolder", "MoveFolder", "close");
        dismiss();
    }

    private void onOutsideClick(View v) {
        ESEventAnalyses.event("FavoriteFolder", "MoveFolder", "outside");
        dismiss();
    }

    /**
     * Empty hook that runs after pictures are moved; an owner overrides it to refresh its own
     * list.
     */
    protected void onMoved() {
    }

    private void loadFolders() {
        // Both the list and the adapter are cleared first, so loading again does not duplicate
        // rows.
        folders.clear();
        adapter.clear();
        FavoriteDatabase db = new FavoriteDatabase();
        long startTime = System.currentTimeMillis();
        List<LocalFolder> count = db.getFoldersWithPreview(1, false);
        long costTime = System.currentTimeMillis() - startTime;
        // Load time is rounded down into coarse buckets before logging: steps of 50 ms below 500,
        // steps of 500 ms below 5000, and 5000 for anything longer. For example, 137 ms gives 100,
        // 1234 ms gives 1000 and 7000 ms gives 5000.
        if (costTime < 500) {
            costTime = 50 * (costTime / 50);
        } else if (costTime < 5000) {
            costTime = 500 * (costTime / 500);
        } else {
            costTime = 5000;
        }
        // The folder count is rounded down to tens, so 23 folders taking 137 ms logs "20:100".
        ESEventAnalyses.event("FavoriteFolder", "FolderMoveTime", count.size() / 10 * 10 + ":" + costTime);
        for (LocalFolder localFolder : count) {
            // The current folder is left out, so it cannot be picked as a target from the list.
            if (TextUtils.equals(currentFolderId, localFolder.getFolderId())) {
                continue;
            }
            FolderItem item = new FolderItem(localFolder.getFolderId(), localFolder.getFolderName(), localFolder.getImageCount(), localFolder.pictures, false);
            folders.add(item);
        }
        adapter.append(folders, 0);
    }

    private void startCreateFolder() {
        Intent intent = new Intent(getActivity(), FolderCreateActivity.class);
        // The first picture, if any, is handed to the creation screen.
        if (items.size() > 0) {
            PictureItem item = items.get(0);
            intent.putExtra("favorite_key", item.getUrlPath());
            intent.putExtra("thumb_url", item.getThumbUrl());
            intent.putExtra("url", item.getUrl());
            intent.putExtra("source", 1);
        }
        // The result listener is registered on the activity before the activity is started; the
        // request code is ignored.
        getActivity().setActivityResultListener(new ESActivity.ActivityResultListener() {
            @Override
            public void onResult(int requestCode, int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK && data != null) {
                    String folderId = data.getStringExtra("folderID");
                    FavoriteDatabase db = new FavoriteDatabase();
                    LocalFolder localFolder = db.getFolder(folderId);
                    if (localFolder != null) {
                        List<PictureItem> pictures = db.queryFavorites(folderId, 1);
                        FolderItem addFolder = new FolderItem(folderId, localFolder.getFolderName(), db.getFavoriteCount(folderId), pictures, true);
                        // The new folder goes at index 1 when the list already has rows, otherwise
                        // at 0. For example, [A, B] becomes [A, new, B].
                        folders.add(folders.isEmpty() ? 0 : 1, addFolder);
                        if (selectedFolder != null) {
                            selectedFolder.selected = false;
                        }
                        // The adapter is refilled from the list so row positions match it, and the
                        // new folder becomes the single selection.
                        adapter.clear();
                        adapter.append(folders, 0);
                        selectedFolder = addFolder;
                        updateMoveButtons();
                    }
                }
            }
        });
        getActivity().startActivityForResult(intent, 0);
    }

    private void updateMoveButtons() {
        boolean selected = selectedFolder != null;
        findViewById(R.id.rl_move).setEnabled(selected);
        TextView moveTextView = (TextView) findViewById(R.id.tv_move);
        if (selected) {
            moveTextView.setTextColor(getActivity().getResources().getColor(com.obvito.lib.R.color.primary_text_button_selector));
        } else {
            moveTextView.setTextColor(getActivity().getResources().getColor(com.obvito.lib.R.color.design_third_text));
        }
        // tv_move's enabled state follows the same null check as the container and the text color,
        // so all three agree.
        findViewById(R.id.tv_move).setEnabled(selectedFolder != null);
    }

    @Override
    public boolean back() {
        ESEventAnalyses.event("FavoriteFolder", "MoveFolder", "back");
        return super.back();
    }

    @Override
    protected void onLoad() {
        super.onLoad();
        ESEventAnalyses.event("FavoriteFolder", "MoveFolder", "show");
        // Folders are read each time the panel loads rather than in the constructor.
        loadFolders();
    }
}
