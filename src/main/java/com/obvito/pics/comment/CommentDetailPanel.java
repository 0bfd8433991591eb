package com.obvito.pics.comment;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.obvito.lib.panel.ESPanel;
import com.obvito.lib.view.ESRecyclerView;

/**
 * One comment on top, followed by all its responses, page by page. The comment row is drawn without
 * its hot responses, since the full list follows it.
 */
public class CommentDetailPanel extends ESPanel implements CommentData.ViewHolderListener {
    private final CommentData.MainItem mainItem;
    private final String group;
    private final RecyclerView recyclerView;
    private final ESRecyclerView.Adapter<CommentData> adapter = new ESRecyclerView.Adapter<>();
    private final CommentData.LoadMoreItem loadMoreItem = new CommentData.LoadMoreItem();
    private long nextCursor = 0;

    public CommentDetailPanel(Context context, CommentData.MainItem mainItem, String group) {
        super(new RecyclerView(context));
        this.mainItem = mainItem;
        this.group = group;

        recyclerView = getRootView();
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        CommentData.addViewHolderCreatorsToAdapter(adapter, group, false, this);
        recyclerView.setAdapter(adapter);

        adapter.append(mainItem);
        // Binding the load-more row requests the first page of responses.
        loadMoreItem.setOnLoadMoreListener(this::loadNextPage);
        adapter.append(loadMoreItem);
    }

    private void loadNextPage() {
        CommentApi.getInstance().queryResponses(mainItem.comment_id, group, nextCursor, this::onPageLoaded);
    }

    private void onPageLoaded(CommentData.ResponseDetailResult result) {
        if (isDestroy()) {
            return;
        }
        if (result == null) {
            loadMoreItem.setFailed();
            adapter.notifyDataSetChanged();
            return;
        }

        adapter.remove(adapter.getPosition(loadMoreItem));
        adapter.append(result.convertToViewDataList());
        // A page without items or without a further cursor is the last one.
        if (result.items.isEmpty() || result.next_cursor <= 0) {
            loadMoreItem.setFinished();
        } else {
            nextCursor = result.next_cursor;
            loadMoreItem.status = CommentData.LoadingMoreStatus.INIT;
            adapter.append(loadMoreItem);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Called by the activity before it hands the comment back: once every response has been
     * loaded, the comment's response count follows the list, deletions included.
     */
    public void beforeFinish() {
        if (loadMoreItem.status != CommentData.LoadingMoreStatus.FINISHED) {
            return;
        }
        int count = 0;
        for (CommentData row : adapter.getItems()) {
            if (row instanceof CommentData.ResponseItem) {
                count++;
            }
        }
        mainItem.response_sum = count;
    }

    @Override
    public void onEnterImagePager(int pos) {
        CommunityPanel.openImagePager(getActivity(), adapter, pos);
    }

    @Override
    public void onCommentDeleted(String comment_id) {
    }

    /**
     * A response to the comment itself goes right below the comment.
     */
    @Override
    public void onCommentResponsed(CommentData.ResponseItem item) {
        mainItem.response_sum++;
        adapter.insert(adapter.getPosition(mainItem) + 1, item);
        adapter.notifyDataSetChanged();
    }
}
