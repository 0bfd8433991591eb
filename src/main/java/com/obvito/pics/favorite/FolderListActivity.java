/*
 * Shows the favorite folders in a two-column grid. Rows are read from FavoriteDatabase on a
 * background thread and handed to the adapter on the UI thread. When
 * FolderSyncManager.syncFolders() returns true, loading waits for a sync listener; a failed sync
 * shows a retry button. A FAVORITE_SYNC_FINISHED notification reloads a list that is not empty.
 * Returning from any started activity reloads the list. Creating a folder first asks the user to
 * sign in if needed.
 */
package com.obvito.pics.favorite;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bstoneinfo.pics.R;
import com.obvito.lib.account.ESAccountManager;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.common.connection.ESServerConnection;
import com.obvito.lib.ui.frame.ESFrame;
import com.obvito.lib.ui.view.ESRecyclerItemView;
import com.obvito.lib.ui.view.ESRecyclerViewAdapter;
import com.obvito.lib.utils.ESUtils;
import com.obvito.lib.view.ESImageView;
import com.obvito.lib.ui.activity.CaptionToolbarActivity;
import com.obvito.pics.data.LocalFolder;
import com.obvito.pics.data.PictureItem;
import com.obvito.pics.profile.SignInPromptPanel;

import ads.ui.ImageLoader;
import app.pic.sync.FolderSyncManager;

import java.util.ArrayList;
import java.util.List;

/**
 * 收藏夹列表
 */
public class FolderListActivity extends CaptionToolbarActivity {

	private List<FolderInfo> folders;
	private ESRecyclerViewAdapter folderAdapter;
	private RecyclerView recyclerView;
	private int padding;
	/**
	 * One grid cell; coverImages keeps at most the first four pictures, as a view over the given
	 * list when it is longer.
	 */
	private static class FolderInfo {
		String folderId;
		String title;
		int imageCount;
		List<PictureItem> coverImages;

		FolderInfo(String folderId, String title, int imageCount, List<PictureItem> images) {
			this.folderId = folderId;
			this.title = title;
			this.imageCount = imageCount;
			this.coverImages = new ArrayList<>();
			coverImages = images.size() > 4 ? images.subList(0, 4) : images;
		}
	}

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.attachFrame(new ESFrame(this, R.layout.folder_list_activity));
		String title = getIntent().getStringExtra("title");
		this.setCaption(title);

		// Spacing is 1/60 of the screen width. For example, 1080 gives 18.
		padding = (int) (getResources().getDisplayMetrics().widthPixels * (1f / 60)); //间距为宽的1/60

		recyclerView = findViewById(R.id.rv_folders);
		recyclerView.setPadding(padding, 0, padding, padding);
		recyclerView.setClipToPadding(false);
		recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		folderAdapter = new ESRecyclerViewAdapter() {
			@Override
			protected FolderItemHolder createItemView(ViewGroup parent, int viewType) {
				return new FolderItemHolder(FolderListActivity.this);
			}
		};
		recyclerView.setAdapter(folderAdapter);
		GridLayoutManager manager = new GridLayoutManager(this, 2);
		recyclerView.setLayoutManager(manager);
		recyclerView.addItemDecoration(new ItemSpacingDecoration());

		setOnClickListener(R.id.ll_create, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!ESAccountManager.sharedInstance.isSignin()) {
					SignInPromptPanel.showOnRoot(FolderListActivity.this, "FolderList-Create", null, getString(R.string.folder_login_hint), new SignInPromptPanel.SignInCallback() {
						@Override
						public void onResult(boolean logined) {
							if (logined) {
								openCreateFolder();
							}
						}
					});
				} else {
					openCreateFolder();
				}
			}
		});
		folders = new ArrayList<>();
		// Analytics for the folder count are sent only on the local path, where the list size is
		// known right after loading starts.
		boolean isLocal = this.loadFolders();
		if (isLocal) {
			ESEventAnalyses.event("FavoriteFolder", "FolderList", "FromLocal");
			ESEventAnalyses.event("FavoriteFolder", "FolderCount", String.valueOf(folders.size()));
		}
		ESApplicationHelper.defaultNotificationCenter.addObserver(this, "FAVORITE_SYNC_FINISHED", (observable, object) ->
		{
			// An empty list means the first load has not finished yet, so the notification is
			// ignored and that load fills the grid.
			if (folders.size() > 0) {
				loadFoldersAsync(() -> { //全部刷新加载一遍
					folderAdapter.clear();
					folderAdapter.append(folders, 0);
				});
			}
		});
	}

	private void openCreateFolder() {
		Intent i = new Intent(FolderListActivity.this, FolderCreateActivity.class);
		i.putExtra("source", 2);
		// Request code 400 is what onActivityResult checks to scroll back to the top.
		startActivityForResult(i, 400);
	}

	@Override
	protected void onDestroy() {
		// The shared sync manager outlives the screen, so only the listener is removed.
		FolderSyncManager.INSTANCE.removeListener(folderListener);
		super.onDestroy();
	}

	/**
	 * Held so that a later loadFolders call or onDestroy can unregister the listener that is still
	 * waiting.
	 */
	private FolderSyncManager.FolderSyncListener folderListener;

	/**
	 * @return true 为本地加载，false 为远程请求
	 */
	private boolean loadFolders() {
		final View view = findViewById(R.id.sync_layout);
		// The sync panel shows a spinner until onLoaded hides it, or a refresh button after a
		// failure.
		view.setVisibility(View.VISIBLE);
		final View progressView = view.findViewById(com.obvito.lib.R.id.progressbar);
		final View refreshView = view.findViewById(com.obvito.lib.R.id.refresh);
		progressView.setVisibility(View.VISIBLE);
		refreshView.setVisibility(View.GONE);

		Runnable onLoaded = () -> {
			folderAdapter.clear();
			folderAdapter.append(folders, 0);
			view.setVisibility(View.GONE);
		};
		// A true result means a remote sync is running, so the database is read only after the
		// sync succeeds.
		if (FolderSyncManager.INSTANCE.syncFolders()) {
			ESEventAnalyses.event("FavoriteFolder", "FolderList", "RequestRemote");
			// Removing the previous listener first stops retries and repeated reloads from piling
			// up several listeners.
			FolderSyncManager.INSTANCE.removeListener(folderListener);
			folderListener = new FolderSyncManager.FolderSyncListener() {
				@Override
				public void succ() {
					ESEventAnalyses.event("FavoriteFolder", "FolderList", "RequestSucc");
					// Each listener removes itself after it reports a result, so it fires only
					// once.
					FolderSyncManager.INSTANCE.removeListener(this);
					loadFoldersAsync(onLoaded);
				}

				@Override
				public void onFailed() {
					ESEventAnalyses.event("FavoriteFolder", "FolderList", "RequestFail");
					FolderSyncManager.INSTANCE.removeListener(this);
					progressView.setVisibility(View.GONE);
					refreshView.setVisibility(View.VISIBLE);
					// Retry runs the whole load again, which shows the spinner and registers a new
					// listener.
					setOnClickListener(refreshView, v -> {
						ESEventAnalyses.event("FavoriteFolder", "FolderList", "RequestRetry");
						loadFolders();
					});
				}
			};
			FolderSyncManager.INSTANCE.addListener(folderListener);
			return false;
		}
		loadFoldersAsync(onLoaded);
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Runs after every started activity, including folder open and edit with request code 0,
		// since they may change the folder list.
		this.loadFolders(); //刷新列表
		if (requestCode == 400 && resultCode == RESULT_OK) { // 新建收藏夹后回到列表顶部
			recyclerView.scrollToPosition(0);
		}
	}

	/**
	 * Reads at most four preview pictures per folder off the UI thread. It replaces folders on the
	 * UI thread and then runs the callback there, so the adapter is only touched on the UI thread.
	 */
	private void loadFoldersAsync(final Runnable runnable) {
		final long startTs = System.currentTimeMillis();
		new Thread(() -> {
			final List<FolderInfo> loaded = new ArrayList<>();
			final List<LocalFolder> records = new FavoriteDatabase().getFoldersWithPreview(4, true);
			for (LocalFolder record : records) {
				FolderInfo info = new FolderInfo(record.getFolderId(), record.getFolderName(), record.getImageCount(), record.pictures);
				loaded.add(info);
			}
			runOnUiThread(() -> {
				folders = loaded;
				long duration = System.currentTimeMillis() - startTs;
				// Time is rounded down to a bucket. Examples: 456 ms gives 400, 3456 ms gives
				// 3000, and anything from 10000 ms up gives 10000.
				if (duration < 1000) {
					duration = (duration / 100) * 100;
				} else if (duration < 10000) {
					duration = (duration / 1000) * 1000;
				} else {
					duration = 10000;
				}
				int count = records.size();
				// Rounds the folder count down to tens. Example: 27 folders with 456 ms send
				// "20:400".
				count /= 10;
				count *= 10;
				ESEventAnalyses.event("FavoriteFolder", "FolderListTime", count + ":" + duration);
				if (runnable != null) {
					runnable.run();
				}
			});
		}).start();
	}

	/**
	 * Every item gets padding on each side, and the RecyclerView adds padding at the left, right
	 * and bottom. The first row gets 2*padding on top. So every gap, at the edges and between
	 * cells, is 2*padding, which is 36 pixels on a 1080-wide screen.
	 */
	private class ItemSpacingDecoration extends RecyclerView.ItemDecoration {

		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			// 第一行顶部留双倍间距
			if (parent.getChildAdapterPosition(view) < 2) {
				outRect.set(padding, 2 * padding, padding, padding);
			} else {
				outRect.set(padding, padding, padding, padding);
			}
		}
	}

	private class FolderItemHolder extends ESRecyclerItemView<FolderInfo> {
		private final int[] imageIds = new int[]{
				R.id.iv_image1, R.id.iv_image2,
				R.id.iv_image3, R.id.iv_image4};
		private ESImageView imageViews[];
		private TextView titleView;
		private TextView countView;
		private TextView editView;

		public FolderItemHolder(Context context) {
			super(context, R.layout.folder_list_item);

			imageViews = new ESImageView[imageIds.length];
			for (int i = 0; i < imageIds.length; ++i) {
				imageViews[i] = (ESImageView) findViewById(imageIds[i]);
			}
			titleView = (TextView) findViewById(com.obvito.lib.R.id.tv_title);
			countView = (TextView) findViewById(R.id.tv_count);
			editView = findViewById(R.id.tv_edit);

		}


		@Override
		protected void bind(int position, final FolderInfo info) {
			// Slots without a picture are cleared, so a recycled holder does not keep an earlier
			// folder's covers.
			for (int i = 0; i < imageIds.length; ++i) {
				if (i < info.coverImages.size()) {
					new ImageLoader(imageViews[i], info.coverImages.get(i)).load();
				} else {
					imageViews[i].setImageBitmap(null);
				}
			}
			titleView.setText(info.title);
			countView.setText(String.valueOf(info.imageCount));
			setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// An empty folder id marks the default folder; it cannot be edited, which is
					// why the edit button is hidden for it.
					ESEventAnalyses.event("FavoriteFolder", "FolderEnter", TextUtils.isEmpty(info.folderId) ? "EnterDefault" : "EnterOther");
					if (info.folderId != null) {
						// The folder's update time is set from server time before it is opened.
						new FavoriteDatabase().setFolderUpdateTime(info.folderId, ESServerConnection.getServerTime());
					}
					Intent intent = new Intent(getContext(), FolderImageListActivity.class);
					intent.putExtra("folder_id", info.folderId);
					startActivityForResult(intent, 0);
				}
			});
			editView.setVisibility(TextUtils.isEmpty(info.folderId) ? View.GONE : View.VISIBLE);
			editView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ESEventAnalyses.event("FavoriteFolder", "FolderEnter", "Edit");
					Intent intent = new Intent(getContext(), FolderEditActivity.class);
					intent.putExtra("folder_id", info.folderId);
					startActivityForResult(intent, 0);
				}
			});
		}
	}
}
