/*
 * Defines the item types for comment lists shown in an `ESRecyclerView`. Titles, gaps, load-more
 * footers, main comments and responses all extend `CommentData`, so one adapter list can mix them,
 * and `addViewHolderCreatorsToAdapter` maps each class to its `CommentViewHolder`.
 * `TopicCommentResult` and `ResponseDetailResult` hold fetched pages and flatten them into that
 * list. `MainItem` round-trips through JSON with Gson so it can travel between activities in
 * Intent extras. `addMainComment` places a newly posted comment under the "all comments" title and
 * raises that title's count.
 */
package com.obvito.pics.comment;

import android.content.Context;
import android.text.TextUtils;

import androidx.recyclerview.widget.RecyclerView;

import com.bstoneinfo.pics.R;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.view.ESRecyclerView;
import com.obvito.pics.data.ImageInfo;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CommentData {
    /**
     * `LoadMoreItem.onLoadMore` fires its listener only from INIT or FAILED. LOADING and FINISHED
     * block further requests.
     */
    public enum LoadingMoreStatus {
        INIT, LOADING, FAILED, FINISHED
    }

    public interface ViewHolderListener {
        void onEnterImagePager(int pos);

        void onCommentDeleted(String comment_id);

        void onCommentResponsed(ResponseItem item);
    }

    public static final String GROUP_PICTURE = "Picture";
    public static final String GROUP_KEYWORD = "Keyword";


    public static class TitleItem extends CommentData {
        public TitleItem(String title, int count) {
            this.title = title;
            this.count = count;
        }

        public TitleItem(int titleId, int count) {
            this.title = ESApplicationHelper.getContext().getString(titleId);
            this.count = count;
        }

        public String title;
        /**
         * The hot-comments title is built with -1 here, while the all-comments title carries the
         * total comment count.
         */
        public int count;
    }

    public static class GapItem extends CommentData {
    }

    public static class LoadMoreItem extends CommentData {
        LoadingMoreStatus status = LoadingMoreStatus.INIT;
        private Runnable onLoadmoreListener;

        /**
         * The status is set to LOADING before the listener runs, so a second call made while
         * loading does nothing. The listener must be set first. `setFailed` re-arms loading, and
         * `setFinished` stops it for good.
         */
        void onLoadMore() {
            if (status != LoadingMoreStatus.LOADING && status != LoadingMoreStatus.FINISHED) {
                status = LoadingMoreStatus.LOADING;
                onLoadmoreListener.run();
            }
        }

        public void setOnLoadMoreListener(Runnable runnable) {
            this.onLoadmoreListener = runnable;
        }

        public void setFailed() {
            this.status = LoadingMoreStatus.FAILED;
        }

        public void setFinished() {
            this.status = LoadingMoreStatus.FINISHED;
        }
    }

    public static class EmptyItem extends CommentData {
    }

    public static class ThumbUpItem extends CommentData {
        public int thumbup_sum;
        public boolean is_thumbup;
    }

    public static class MainItem extends CommentData {
        public String comment_id;
        public long update_time;
        public String account_id;
        public String nickname;
        public String portrait_url;
        public ImageInfo image;
        public String content;
        public int thumbup_sum;
        public boolean is_thumbup;
        public int response_sum;
        /**
         * Kept to at most three entries, newest first.
         */
        public final List<ResponseItem> hot_response = new ArrayList<>();

        /**
         * Example: with [a, b, c], adding d gives [d, a, b, c], and the loop then removes c,
         * leaving [d, a, b].
         */
        public void addHotResponse(ResponseItem item) {
            // put latest to first
            hot_response.add(0, item);
            while (hot_response.size() > 3) {
                hot_response.remove(3);
            }
        }

        /**
         * On any parse exception this returns a new empty `MainItem` instead of throwing, so
         * callers get default field values.
         */
        public static MainItem fromJson(String str) {
            try {
                Gson gson = new Gson();
                Type type = new TypeToken<MainItem>() {
                }.getType();
                MainItem item = gson.fromJson(str, type);
                return item;
            } catch (Exception e) {
                return new MainItem();
            }
        }

        public String toJson() {
            Gson gson = new Gson();
            return gson.toJson(this);
        }
    }

    public static class ResponseItem extends CommentData {
        public String account_id;
        public String nickname;
        public String portrait_url;
        public String comment_id;
        public String response_id;
        public String sub_response_id;

        public String to_account_id;
        public String to_nickname;
        public String to_portrait_url;
        public String content;
        public long update_time;

        /**
         * True only when `sub_response_id` is neither null nor empty, which marks a reply to a
         * response rather than to a main comment.
         */
        public boolean isSubReponse() {
            return !TextUtils.isEmpty(sub_response_id);
        }
    }

    public static class SearchWordBrief {
        public int word_comment_sum;
        public int pics_comment_sum;
    }

    public static class TopicCommentResult {
        public long next_cursor;
        public int total_sum;
        public final List<MainItem> hot_items = new ArrayList<>();
        public final List<MainItem> items = new ArrayList();

        /**
         * Only the regular items count, so a result holding only hot comments is still reported
         * empty.
         */
        public boolean isEmpty() {
            return items.isEmpty();
        }

        /**
         * Builds the hot title, the hot comments and a gap, then the "all" title with `total_sum`
         * and the regular items; each block is skipped when its list is empty. Example: 2 hot and
         * 3 regular items give 1 + 2 + 1 + 1 + 3 = 8 entries.
         */
        public List<CommentData> convertToViewDataList() {
            List<CommentData> data = new ArrayList<>();
            if (hot_items.size() > 0) {
                data.add(new TitleItem(R.string.comment_title_hot, -1));
                data.addAll(hot_items);
                data.add(new GapItem());
            }
            if (items.size() > 0) {
                data.add(new TitleItem(R.string.comment_title_all, total_sum));
                data.addAll(items);
            }
            return data;
        }

        /**
         * New comments go to the top, matching the newest-first order that `addHotResponse` also
         * uses.
         */
        public void addComment(MainItem item) {
            items.add(0, item);
            total_sum++;
        }

        /**
         * Removes at most the first match from each list, but lowers `total_sum` only once, even
         * when the id was in both lists.
         */
        public void deleteComment(String comment_id) {
            boolean found = false;
            for (Iterator<MainItem> itr = hot_items.iterator(); itr.hasNext(); ) {
                MainItem item = itr.next();
                if (TextUtils.equals(item.comment_id, comment_id)) {
                    itr.remove();
                    found = true;
                    break;
                }
            }
            for (Iterator<MainItem> itr = items.iterator(); itr.hasNext();) {
                MainItem item = itr.next();
                if (TextUtils.equals(item.comment_id, comment_id)) {
                    itr.remove();
                    found = true;
                    break;
                }
            }
            if (found) {
                total_sum--;
            }
        }
    }

    public static class ResponseDetailResult {
        public long next_cursor;
        public final List<ResponseItem> items = new ArrayList<>();

        /**
         * Responses are added without any title or gap entries.
         */
        public List<CommentData> convertToViewDataList() {
            List<CommentData> data = new ArrayList<>();
            if (items.size() > 0) {
                data.addAll(items);
            }
            return data;
        }
    }

    /**
     * The adapter chooses a view holder by the runtime class of each entry. The main-comment and
     * response holders also receive the adapter and group so they can change the list themselves.
     */
    public static void addViewHolderCreatorsToAdapter(ESRecyclerView.Adapter adapter, String group, boolean showListText, ViewHolderListener listener) {
        adapter.addViewHolderCreator(TitleItem.class, (s)->new CommentViewHolder.TitleItem(s));
        adapter.addViewHolderCreator(GapItem.class, (s)-> new CommentViewHolder.GapItem(s));
        adapter.addViewHolderCreator(MainItem.class, (s)-> new CommentViewHolder.MainItem(s, adapter, group, showListText, listener));
        adapter.addViewHolderCreator(ResponseItem.class, (s)->new CommentViewHolder.ResponseItem(s, adapter, group));
        adapter.addViewHolderCreator(LoadMoreItem.class, (s)->new CommentViewHolder.LoadMoreItem(s));
    }

    /**
     * Titles are matched by their localized text. If the list is empty, a title with count 1 and
     * the item are appended. Otherwise the first matching title's count is raised, that row is
     * refreshed, the item is inserted right below it, and the list scrolls to the title.
     */
    public static void addMainComment(RecyclerView recyclerView, ESRecyclerView.Adapter adapter, MainItem item) {
        Context context = ESApplicationHelper.getContext();
        String title = context.getString(R.string.comment_title_all);
        List list =  adapter.getItems();
        if (list.isEmpty()) {
            adapter.append(new TitleItem(title, 1));    // init count == 1
            adapter.append(item);
        } else {
            for (int i = 0; i < list.size(); i++) {
                Object obj = list.get(i);
                if (obj instanceof TitleItem) {
                    TitleItem titleItem = (TitleItem)obj;
                    if (TextUtils.equals(titleItem.title, title)) {
                        titleItem.count ++;
                        adapter.update(i, obj);
                        adapter.insert(i + 1, item);
                        recyclerView.scrollToPosition(i);
                        return;
                    }
                }
            }
        }
    }
}
