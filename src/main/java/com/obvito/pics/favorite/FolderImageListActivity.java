/*
 * Shows the pictures of one local favorite folder, with a multi-select mode for deleting them or
 * moving them to another folder. The edit button enters multi-select, and FavoriteList's callbacks
 * attach or detach a bottom BottomButtonFrame and keep the back icon, caption and edit button in
 * step through refreshSelection and updateToolbarState. After a delete or a move, local data
 * changes first, then the toolbar refreshes, then FavoriteDataSource is asked to upload. moveMode
 * is true while a FolderMoveFrame is open, and during that time back presses are left to the
 * default handling.
 */
package com.obvito.pics.favorite;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import ads.ui.ConfirmFrame;

import app.pic.sync.FavoriteDataSource;

import com.bstoneinfo.pics.R;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.panel.ESCaptionPanel;
import com.obvito.lib.ui.activity.CaptionToolbarActivity;
import com.obvito.lib.ui.frame.ESFrame;
import com.obvito.lib.utils.ESUtils;
import com.obvito.lib.utils.StatusBarUtils;
import com.obvito.pics.data.LocalFolder;
import com.obvito.pics.data.PictureItem;

public class FolderImageListActivity extends CaptionToolbarActivity {
    private AppCompatImageView backButton;
    private ImageView editButton;
    private FavoriteList folderImageList;
    private BottomButtonFrame selectionToolbar;
    /**
     * Folder name from the local database, or the default name; shown whenever the list is not in
     * multi-select.
     */
    private String caption = "";
    private boolean moveMode = false;

    private void refreshSelection() {
        // getSelectedItems() is the current selection. Delete and move are enabled only when something is
        // selected.
        selectionToolbar.setButtonsEnabled(folderImageList.getSelectedItems().size() > 0);
        updateToolbarState();
    }

    /**
     * Three states: an empty list forces multi-select off and hides edit; in multi-select the
     * close icon and a selection caption show; otherwise the folder caption and edit button
     * return.
     */
    private void updateToolbarState() {
        if (folderImageList.isItemsEmpty()) {
            backButton.setImageResource(com.obvito.lib.R.drawable.ic_back);
            setCaption(caption);
            editButton.setVisibility(View.GONE);
            if (folderImageList.isMultiSelect()) {
                folderImageList.setMultiSelect(false);
            }
        } else if (folderImageList.isMultiSelect()) {
            backButton.setImageResource(com.obvito.lib.R.drawable.ic_close);
            int selectedCount = folderImageList.getSelectedItems().size();
            if (selectedCount > 0) {
                String template = getResources().getString(R.string.folder_images_selected_title);
                // "%1" is replaced literally, e.g. 3 selected items put 3 into the selected-title
                // template; with none selected the plain select title is shown.
                template = template.replace("%1", String.valueOf(selectedCount));
                setCaption(template);
            } else {
                setCaption(getResources().getString(R.string.folder_images_select_title));
            }
            editButton.setVisibility(View.GONE);
        } else {
            backButton.setImageResource(com.obvito.lib.R.drawable.ic_back);
            setCaption(caption);
            editButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean handlePanelBack() {
        // While the move frame is open, back is passed on instead of leaving selection.
        if (folderImageList.isMultiSelect() && !moveMode) {
            folderImageList.setMultiSelect(false);
            updateToolbarState();
            return true;
        } else {
            return super.handlePanelBack();
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StatusBarUtils.setTransparentForWindow(this);
        StatusBarUtils.setDarkMode(this);
        setFullScreen();
        enableHideCaptionOnScroll(true);
        String folderId = getIntent().getStringExtra("folder_id");
        ViewGroup rootContainer = (ViewGroup) findView(R.id.es_rootview);
        RelativeLayout layout = new RelativeLayout(this);
        final ESFrame frame = new ESFrame(layout);
        frame.getRootView().setBackgroundColor(Color.WHITE);
        attachFrame(frame);
        // Created before the list because the list's callbacks attach and refresh this toolbar.
        selectionToolbar = new BottomButtonFrame(this) {
            @Override
            protected void onDeleteClick() {
                // Guards the zero-selection case, since the confirm text shows the selected count.
                if (folderImageList.getSelectedItems().size() <= 0) {
                    return;
                }
                ESEventAnalyses.event("FavoriteFolder", "ImageListEdit", "DeleteClick");
                ConfirmFrame confirmFrame = new ConfirmFrame(getContext(),
                        getContext().getString(R.string.folder_image_delete),
                        getContext().getString(R.string.folder_image_delete_hint).replace("%1", String.valueOf(folderImageList.getSelectedItems().size())),
                        getContext().getString(R.string.button_delete));
                confirmFrame.setConfirmAction(() -> onDeleteConfirmed());
                FolderImageListActivity.this.getMainFrame().addChild(confirmFrame, FolderImageListActivity.this.getRootLayout());
            }

            private void onDeleteConfirmed() {
                ESEventAnalyses.event("FavoriteFolder", "ImageListEdit", "DeleteConfirm");
                ESEventAnalyses.event("FavoriteFolder", "ImageListDelete", String.valueOf(folderImageList.getSelectedItems().size()));
                // Local data changes first. The favorite sync uploads after the selection UI is
                // refreshed.
                folderImageList.deleteAll();
                refreshSelection();
                FavoriteDataSource.INSTANCE.uploadIfPending();
                Toast.makeText(getContext(), R.string.folder_image_delete_succ, Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void onMoveClick() {
                ESEventAnalyses.event("FavoriteFolder", "ImageListEdit", "MoveClick");
                // moveMode is set after the frame is added and cleared in destroy, so it stays
                // true exactly while the move frame exists.
                FolderMoveFrame moveFrame = new FolderMoveFrame(rootView, folderId, folderImageList.getSelectedItems()) {
                    @Override
                    protected void destroy() {
                        moveMode = false;
                        super.destroy();
                    }

                    @Override
                    protected void onMoved() {
                        ESEventAnalyses.event("FavoriteFolder", "ImageListEdit", "MoveSucc");
                        // Logs the count before commitChanges, while the moved items are still
                        // selected.
                        ESEventAnalyses.event("FavoriteFolder", "ImageListMove", String.valueOf(folderImageList.getSelectedItems().size()));
                        folderImageList.commitChanges();
                        refreshSelection();
                        FavoriteDataSource.INSTANCE.uploadIfPending();
                    }
                };
                frame.addChild(moveFrame, rootView);
                moveMode = true;
            }
        };

        // Full width, wrap-content height, pinned to the bottom of the RelativeLayout.
        RelativeLayout.LayoutParams toolbarParams = new RelativeLayout.LayoutParams(-1, -2);
        toolbarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        frame.addChild(folderImageList = new FavoriteList(this, folderId) {

            @Override
            protected void onMultiSelectChanged(boolean select) {
                if (select) {
                    // While the toolbar is attached, 56dp of bottom padding is added to the list;
                    // the padding is removed when the toolbar is detached.
                    frame.addChild(selectionToolbar, toolbarParams);
                    folderImageList.getRootView().setPadding(0, 0, 0, ESUtils.dip2px(56));
                } else {
                    frame.removeChild(selectionToolbar);
                    folderImageList.getRootView().setPadding(0, 0, 0, 0);
                }
            }

            @Override
            protected void refreshEmptyTip() {
                super.refreshEmptyTip();
                refreshSelection();
            }

            @Override
            protected void onItemSelected(PictureItem pictureItem) {
                refreshSelection();
            }

            @Override
            protected void onLoad() {
                super.onLoad();
                // The offset is the caption bar plus the status bar, because the window is
                // transparent and full screen.
                setSwipeOffset(ESCaptionPanel.getCaptionBarHeight() + StatusBarUtils.getStatusBarHeight(getContext()));
            }

            @Override
            protected void onPositionReached() {
                // Brings the caption toolbar back when the list reports its position, since it
                // hides on scroll.
                FolderImageListActivity.this.showToolbar(true);
            }
        });
        FavoriteDatabase folderRepository = new FavoriteDatabase();
        LocalFolder folder = folderRepository.getFolder(folderId);
        if (folder != null) {
            caption = folder.getFolderName();
        } else {
            caption = getResources().getString(R.string.folder_default_name);
        }

        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button first leaves multi-select, and only finishes the activity when
                // not selecting.
                if (folderImageList.isMultiSelect()) {
                    folderImageList.setMultiSelect(false);
                    updateToolbarState();
                } else {
                    finish();
                }
            }
        });
        editButton = addToolbarRightButton(R.drawable.ic_edit, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ESEventAnalyses.event("FavoriteFolder", "ImageListEdit", "EditButtonClick");
                folderImageList.setMultiSelect(true);
                updateToolbarState();
            }
        });

        // Sets the initial toolbar state once the caption and buttons exist.
        refreshSelection();
    }
}
