/*
 * Shows the comments on one keyword as a paged list above a tap-to-write bar. The load-more row
 * drives paging. Its listener calls loadNextPage with the stored cursor. onPageLoaded then swaps
 * that row for the page's rows and either puts it back with the new cursor or marks it finished. A
 * cursor of zero marks the first page, which is expanded by convertToViewDataList or replaced by a
 * single empty row. Writing, adding and deleting comments all edit the same adapter rows, so each
 * path ends with notifyDataSetChanged.
 */
package com.obvito.pics.comment;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bstoneinfo.pics.R;
import com.obvito.lib.activity.ESActivity;
import com.obvito.lib.activity.ESPanelActivity;
import com.obvito.lib.data.ESDataSource;
import com.obvito.lib.panel.ESPanel;
import com.obvito.lib.utils.ESUtils;
import com.obvito.lib.view.ESRecyclerView;
import com.obvito.pics.data.PictureItem;
import com.obvito.pics.imageslide.ImageSlideActivity;
import com.obvito.pics.profile.SignInPromptPanel;

import java.util.ArrayList;
import java.util.List;

/**
 * The comments on one keyword (topic = the keyword, group Keyword), page by page, with a bar at the
 * bottom for writing a new comment.
 */
public class CommunityPanel extends ESPanel implements CommentData.ViewHolderListener {
    private final String keyword;
    private final RecyclerView recyclerView;
    private final ESRecyclerView.Adapter<CommentData> adapter = new ESRecyclerView.Adapter<>();
    private final CommentData.LoadMoreItem loadMoreItem = new CommentData.LoadMoreItem();
    /**
     * Cursor sent with the next page request. It stays zero until a page succeeds, and
     * onPageLoaded reads zero as "first page", so it may only change after a successful load.
     */
    private long nextCursor = 0;

    /**
     * commentCount and discussionCount are the counts the opener already knew (-1 when unknown);
     * the list shows the server's own counts once loaded.
     */
    public CommunityPanel(Context context, String keyword, int commentCount, int discussionCount) {
        super(new LinearLayout(context));
        this.keyword = keyword;

        LinearLayout layout = getRootView();
        layout.setOrientation(LinearLayout.VERTICAL);

        recyclerView = new RecyclerView(context);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        // Height 0 with weight 1 lets the list take all the space left above the write bar.
        layout.addView(recyclerView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        TextView writeView = new TextView(context);
        writeView.setText(R.string.comment_detail_title);
        writeView.setGravity(Gravity.CENTER);
        writeView.setTextSize(15);
        int padding = ESUtils.dip2px(12.0f);
        writeView.setPadding(padding, padding, padding, padding);
        layout.addView(writeView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ESUtils.setOnClickListener(writeView, v -> onWriteClick());

        CommentData.addViewHolderCreatorsToAdapter(adapter, CommentData.GROUP_KEYWORD, true, this);
        adapter.addViewHolderCreator(CommentData.EmptyItem.class, s -> new CommentViewHolder.EmptyItem(s) {
            @Override
            protected void onEmptyClick() {
                onWriteClick();
            }
        });
        recyclerView.setAdapter(adapter);

        // Binding the load-more row requests the first page.
        loadMoreItem.setOnLoadMoreListener(this::loadNextPage);
        adapter.append(loadMoreItem);
    }

    private void loadNextPage() {
        CommentApi.getInstance().queryComments(keyword, CommentData.GROUP_KEYWORD, nextCursor, this::onPageLoaded);
    }

    private void onPageLoaded(CommentData.TopicCommentResult result) {
        // The request can answer after the panel is destroyed; returning here keeps the callback
        // from touching the dead adapter.
        if (isDestroy()) {
            return;
        }
        if (result == null) {
            // A failed page keeps nextCursor and leaves the load-more row in place, so a later
            // request asks for the same page again.
            loadMoreItem.setFailed();
            adapter.notifyDataSetChanged();
            return;
        }

        boolean firstPage = nextCursor == 0;
        int index = adapter.getPosition(loadMoreItem);
        // The load-more row is removed before the page's rows are appended, so that it can be
        // re-added at the very end below them.
        adapter.remove(index);
        // The empty row is only possible on the first page, and only when both the normal and the
        // hot lists are empty.
        if (firstPage && result.isEmpty() && result.hot_items.isEmpty()) {
            adapter.append(new CommentData.EmptyItem());
        } else {
            // Only the first page goes through convertToViewDataList; later pages add their plain
            // items as rows.
            List<CommentData> rows = firstPage ? result.convertToViewDataList() : new ArrayList<>(result.items);
            adapter.append(rows);
        }

        // A page without items or without a further cursor is the last one.
        if (result.items.isEmpty() || result.next_cursor <= 0) {
            // On the last page the row is not appended again. Its FINISHED status stays on the
            // object and is what onCommentDeleted checks.
            loadMoreItem.setFinished();
        } else {
            nextCursor = result.next_cursor;
            // Resetting to INIT lets the re-appended row fire the next request when it is bound.
            // For example, next_cursor 20 sets nextCursor to 20, and a following page with no
            // items ends the paging.
            loadMoreItem.status = CommentData.LoadingMoreStatus.INIT;
            adapter.append(loadMoreItem);
        }
        adapter.notifyDataSetChanged();
    }

    private void onWriteClick() {
        // Writing needs a signed-in user. The editor opens, with onCommentAdded as its callback,
        // only when the prompt reports a successful sign-in.
        SignInPromptPanel.showOnRoot(
                (ESPanelActivity) getActivity(),
                "Comment",
                null,
                getContext().getString(R.string.comment_login_hint),
                isLoggedIn -> {
                    if (isLoggedIn) {
                        CommentEditActivity.startNewComment(getActivity(), keyword, CommentData.GROUP_KEYWORD, null, this::onCommentAdded);
                    }
                }
        );
    }

    private void onCommentAdded(CommentData.MainItem item) {
        // The empty row, and a finished load-more row, go away so the first comment starts a new
        // "all" section.
        List<CommentData> items = adapter.getItems();
        // Walks backwards so that removing row i does not shift the rows still to be visited.
        for (int i = items.size() - 1; i >= 0; i--) {
            CommentData row = items.get(i);
            if (row instanceof CommentData.EmptyItem || (row == loadMoreItem && loadMoreItem.status == CommentData.LoadingMoreStatus.FINISHED)) {
                adapter.remove(i);
            }
        }
        CommentData.addMainComment(recyclerView, adapter, item);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onEnterImagePager(int pos) {
        openImagePager(getActivity(), adapter, pos);
    }

    @Override
    public void onCommentDeleted(String comment_id) {
        // Any main comment left means the list is still not empty, so nothing changes.
        for (CommentData row : adapter.getItems()) {
            if (row instanceof CommentData.MainItem) {
                return;
            }
        }
        // The empty row is added only once every page has loaded; before that, more comments may
        // still arrive.
        if (loadMoreItem.status == CommentData.LoadingMoreStatus.FINISHED) {
            adapter.append(new CommentData.EmptyItem());
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCommentResponsed(CommentData.ResponseItem item) {
        // The row holding the comment has already added the response to its hot responses.
    }

    /**
     * Opens the pictures of the listed comments that carry one, starting at the comment in row pos.
     */
    static void openImagePager(ESActivity activity, ESRecyclerView.Adapter<CommentData> adapter, int pos) {
        // Gathers the pictures from the main comment rows that have an image with attrs; rows
        // without one are skipped.
        List<PictureItem> pictures = new ArrayList<>();
        int start = 0;
        List<CommentData> rows = adapter.getItems();
        for (int i = 0; i < rows.size(); i++) {
            CommentData row = rows.get(i);
            if (row instanceof CommentData.MainItem) {
                CommentData.MainItem item = (CommentData.MainItem) row;
                if (item.image != null && item.image.attrs != null) {
                    if (i == pos) {
                        // start counts pictures, not rows. For example, picture rows 1 and 3 with
                        // pos 3 give two pictures and start 1. If row pos has no picture, start
                        // stays 0.
                        start = pictures.size();
                    }
                    pictures.add(new PictureItem(item.image));
                }
            }
        }
        // When none of the comments has a picture, no viewer is opened.
        if (pictures.isEmpty()) {
            return;
        }
        ImageSlideActivity.start(activity, new FixedDataSource(), pictures, start, false, 0, "Comment", null);
    }

    /**
     * The comment pictures are all known up front, so the slide view never asks for more.
     */
    private static class FixedDataSource extends ESDataSource<PictureItem> {
        FixedDataSource() {
            // dataEnd is set here and isDataEnd also returns true, so the slide view sees no
            // further data either way.
            dataEnd = true;
        }

        @Override
        public boolean isDataEnd() {
            return true;
        }

        @Override
        public void loadData() {
        }
    }
}
