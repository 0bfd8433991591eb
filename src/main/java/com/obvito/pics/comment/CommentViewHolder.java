/*
 * View holders that turn comment data items into rows: a title with a count, a gap, an empty
 * placeholder, a load-more row with retry, a main comment with up to three hot responses, and a
 * response or sub-reply row. The main and response holders share the adapter they are given. They
 * edit the data items and the adapter's list in place, then call notifyDataSetChanged. Server work
 * goes through the CommentApi singleton, with sourceTag sent as the group, and its callbacks patch
 * the list afterwards. The holders cast their context to ESActivity or ESPanelActivity, so they
 * must sit inside one.
 */
package com.obvito.pics.comment;

import android.app.ProgressDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import com.bstoneinfo.pics.R;
import com.obvito.lib.activity.ESActivity;
import com.obvito.lib.activity.ESPanelActivity;
import com.obvito.lib.utils.ESUtils;
import com.obvito.lib.view.ESRecyclerView;
import com.obvito.pics.app.FeatureSwitch;
import com.obvito.pics.data.PictureItem;
import com.obvito.pics.data.User;
import com.obvito.pics.imagelist.ImageItemView;
import com.obvito.pics.profile.SignInPromptPanel;
import com.obvito.pics.profile.PortraitView;
import com.obvito.pics.profile.UserProfileActivity;

import common.ui.dialog.util.DialogUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * View holders for comment rows; registered by CommentData.addViewHolderCreatorsToAdapter.
 */
public final class CommentViewHolder {
    /**
     * Only the nested holder classes are used; this outer type is never instantiated.
     */
    private CommentViewHolder() {
    }

    /**
     * 评论标题项的ViewHolder，显示评论标题和数量
     */
    public static class TitleItem extends ESRecyclerView.ViewHolder<CommentData.TitleItem> {
        // 标题视图
        private final TextView titleView;

        // 构造函数，传入父布局
        public TitleItem(@NonNull ViewGroup parentView) {
            // The layout comes from the app's R class, while tv_title comes from the library's R class.
            super(parentView, R.layout.comment_title_item); // 引用评论标题布局
            titleView = (TextView) findViewById(com.obvito.lib.R.id.tv_title); // 绑定标题视图
        }

        /**
         * The "%d" placeholder is swapped with plain string replacement, not String.format, so
         * every occurrence is replaced and other format signs stay as they are. A negative count
         * shows as 0. Example: "Comments (%d)" with count -1 becomes "Comments (0)".
         */
        @Override
        protected void bind(int index, CommentData.TitleItem titleItem) {
            // 设置标题文本，替换占位符为实际评论数量
            titleView.setText(titleItem.title.replace(
                    "%d",
                    String.valueOf(titleItem.count >= 0 ? titleItem.count : 0)
            ));
        }
    }

    /**
     * 间隙项的ViewHolder，用于评论分隔
     */
    public static class GapItem extends ESRecyclerView.ViewHolder<CommentData.GapItem> {
        // 构造函数，传入父布局
        public GapItem(@NonNull ViewGroup parentView) {
            super(parentView, R.layout.comment_gap_item); // 引用间隙项布局
        }

        @Override
        protected void bind(int index, CommentData.GapItem gapItem) {
            // 无绑定逻辑，仅显示分隔样式
        }
    }

    /**
     * 空评论的ViewHolder
     */
    public static class EmptyItem extends ESRecyclerView.ViewHolder<CommentData.EmptyItem> {
        // 构造函数，传入父布局
        public EmptyItem(@NonNull ViewGroup parentView) {
            super(parentView, R.layout.comment_empty_item); // 引用空评论布局
        }

        // 处理空项点击事件
        private void onItemClick(View v) {
            onEmptyClick(); // 调用空点击逻辑
        }

        /**
         * The click listener is set again on every bind, because holders are reused across items.
         */
        @Override
        protected void bind(int position, CommentData.EmptyItem item) {
            // 设置空项点击监听器
            ESUtils.setOnClickListener(itemView, this::onItemClick);
        }

        // 空点击逻辑（可由子类重写）
        protected void onEmptyClick() {

        }
    }

    /**
     * 加载更多的ViewHolder，用于显示加载状态和重试
     */
    public static class LoadMoreItem extends ESRecyclerView.ViewHolder<CommentData.LoadMoreItem> {
        // 加载中视图
        private View loadingView;
        // 加载失败视图
        private View failedView;

        // 构造函数，传入父布局
        public LoadMoreItem(@NonNull ViewGroup parentView) {
            super(parentView, R.layout.loadmore);
            loadingView = findViewById(R.id.loadmore_loading);
            failedView = findViewById(R.id.loadmore_failed);
        }

        // 处理重试点击事件
        private void onRetryClick(CommentData.LoadMoreItem item, View v) {
            // Retry goes straight back to the loading state and asks the item to load again; the
            // next bind shows whatever status the load leaves behind.
            showLoading(item); // 显示加载状态
        }

        // 显示加载状态
        private void showLoading(CommentData.LoadMoreItem item) {
            loadingView.setVisibility(View.VISIBLE); // 显示加载视图
            failedView.setVisibility(View.GONE); // 隐藏失败视图
            // This runs on every bind whose status is neither FINISHED nor FAILED. So a rebind of
            // a pending load-more row, for example after notifyDataSetChanged while it is on
            // screen, starts another request.
            item.onLoadMore(); // 触发加载更多
        }

        @Override
        protected void bind(int index, CommentData.LoadMoreItem item) {
            // Visibility is reset first because a reused holder may have been hidden by an earlier
            // FINISHED item.
            itemView.setVisibility(View.VISIBLE);
            if (item.status == CommentData.LoadingMoreStatus.FINISHED) {
                itemView.setVisibility(View.GONE); // 加载完成，隐藏视图
            } else if (item.status == CommentData.LoadingMoreStatus.FAILED) {
                loadingView.setVisibility(View.GONE); // 隐藏加载视图
                failedView.setVisibility(View.VISIBLE); // 显示失败视图
                // The retry listener captures the current item, so it is set again on each bind
                // instead of once in the constructor.
                ESUtils.setOnClickListener(failedView, v -> onRetryClick(item, v)); // 设置重试点击监听器
            } else {
                showLoading(item); // 默认显示加载状态
            }
        }
    }

    /**
     * 评论主项的ViewHolder，处理主评论及其回复
     */
    public static class MainItem extends ESRecyclerView.ViewHolder<CommentData.MainItem> {
        // 适配器引用
        private final ESRecyclerView.Adapter adapter;
        // 传给评论接口的标识
        private final String sourceTag;
        // 是否显示回复标志
        private final boolean showResponses;
        // 评论ViewHolder监听器
        private final CommentData.ViewHolderListener listener;

        // 用户头像视图
        private PortraitView portraitView;
        // 点赞布局
        private LinearLayout thumbLayout;
        // 点赞图标
        private AppCompatImageView thumbImage;
        // 点赞数视图
        private TextView thumbText;
        // 用户昵称视图
        private TextView nicknameView;
        // 评论时间视图
        private TextView timeView;
        // 评论内容视图
        private TextView contentView;
        // 图片视图
        private ImageItemView imageView;
        // 热门回复布局
        private LinearLayout hotResponseLayout;
        // 回复布局列表
        private List<LinearLayout> hotResponseLayouts;

        // 构造函数，传入父布局和依赖
        public MainItem(@NonNull ViewGroup parentView, 
                                         ESRecyclerView.Adapter adapter,
                                         String sourceTag,
                                         boolean showResponses,
                                         CommentData.ViewHolderListener listener) {
            // adapter is the list this row lives in and is edited directly on delete and on detail
            // updates. sourceTag is passed to CommentApi as the group. showResponses turns the
            // hot-response block on and controls whether a new reply redraws the list.
            super(parentView, R.layout.comment_main_item); // 引用主评论布局
            this.adapter = adapter;
            this.sourceTag = sourceTag;
            this.showResponses = showResponses;
            this.listener = listener;

            // 绑定头像视图
            portraitView = (PortraitView) findViewById(R.id.iv_portrait);
            // 绑定点赞布局
            thumbLayout = (LinearLayout) findViewById(R.id.thumb_layout);
            // 绑定点赞图标
            thumbImage = (AppCompatImageView) findViewById(R.id.iv_thumb);
            // 绑定点赞数视图
            thumbText = (TextView) findViewById(R.id.tv_thumb);
            // 绑定昵称视图
            nicknameView = (TextView) findViewById(R.id.tv_nickname);
            // 绑定时间视图
            timeView = (TextView) findViewById(R.id.tv_time);
            // 绑定内容视图
            contentView = (TextView) findViewById(R.id.tv_content);
            // 绑定图片视图
            imageView = (ImageItemView) findViewById(R.id.imageitemview);
            // 绑定热门回复布局
            hotResponseLayout = (LinearLayout) findViewById(R.id.hot_response_layout);
            // 初始化回复布局列表
            hotResponseLayouts = new ArrayList<>();
            // The layout has exactly three reply slots. bind shows at most the first three entries
            // of hot_response, one per slot.
            hotResponseLayouts.add(findViewById(R.id.response_0));
            hotResponseLayouts.add(findViewById(R.id.response_1));
            hotResponseLayouts.add(findViewById(R.id.response_2));
        }

        // 处理详情更新后的逻辑
        private void onDetailUpdated(CommentData.MainItem mainItem, CommentData.MainItem updatedItem) {
            // Callback from the detail screen. A non-null item carries the latest like state,
            // counts and hot responses back into this row's item. A null result is treated as the
            // comment being gone, so the row is removed.
            if (updatedItem != null) {
                mainItem.is_thumbup = updatedItem.is_thumbup; // 更新点赞状态
                mainItem.thumbup_sum = updatedItem.thumbup_sum; // 更新点赞数
                mainItem.response_sum = updatedItem.response_sum; // 更新回复总数
                // The existing hot_response list is cleared and refilled rather than replaced, so
                // the same list object stays in the item.
                mainItem.hot_response.clear(); // 清除旧回复
                mainItem.hot_response.addAll(updatedItem.hot_response); // 添加新回复
            } else {
                removeComment(mainItem.comment_id); // 移除评论
            }
            adapter.notifyDataSetChanged(); // 通知适配器数据变化
        }

        // 处理登录确认后的逻辑
        private void onLoginConfirmed(CommentData.MainItem mainItem, boolean isLoggedIn) {
            // The editor opens only when the sign-in prompt reports a signed-in user; otherwise
            // nothing happens.
            if (isLoggedIn) {
                openEditor(mainItem); // 打开编辑器
            }
        }

        // 切换点赞状态
        private void toggleThumbUp(CommentData.MainItem mainItem) {
            // Flips the like state and moves the count by one in the matching direction. Example:
            // false with 5 likes becomes true with 6. A second call restores false with 5, which
            // is how a failed request is rolled back.
            boolean isThumbUp = mainItem.is_thumbup;
            int thumbUpSum = mainItem.thumbup_sum;
            if (isThumbUp) {
                thumbUpSum--; // 取消点赞
            } else {
                thumbUpSum++; // 添加点赞
            }
            mainItem.thumbup_sum = thumbUpSum; // 更新点赞数
            mainItem.thumbup_sum = thumbUpSum;
            mainItem.is_thumbup = !isThumbUp; // 更新点赞状态
            adapter.notifyDataSetChanged(); // 通知适配器数据变化
        }

        // 打开编辑器进行回复
        private void openEditor(CommentData.MainItem mainItem) {
            // The reply callback adds the new response to this comment's item and tells the
            // listener about it.
            CommentEditActivity.startReply((ESActivity) getContext(), 
                                          mainItem.comment_id,
                                          mainItem.nickname,
                                          sourceTag,
                                          responseItem -> onResponseAdded(mainItem, responseItem));
        }

        // 移除评论，并更新其所属标题中的数量
        private void removeComment(String commentId) {
            // Scans from the last row to the first so removing a row never shifts indices that are
            // still to be visited. The gap row directly below the matching comment is removed. After the
            // match, the scan moves upward to the nearest TitleItem and decrements its count. A title
            // whose count reaches 0 or less is removed too. Example: a title with count 1 loses its
            // only comment and disappears.
            boolean isRemovingResponses = false;
            for (int i = adapter.getItemCount() - 1; i >= 0; i--) {
                Object adapterItem = adapter.getItem(i);
                if (isRemovingResponses) {
                    // 评论已移除，向前查找其所属标题项
                    if (adapterItem instanceof CommentData.TitleItem) {
                        CommentData.TitleItem titleItem = (CommentData.TitleItem) adapterItem;
                        titleItem.count--; // 减少标题中的评论数
                        if (titleItem.count <= 0) {
                            adapter.remove(i); // 移除标题项
                        }
                        // Clearing the flag means only the nearest title above the removed comment
                        // is decremented.
                        isRemovingResponses = false;
                    }
                } else {
                    if (adapterItem instanceof CommentData.MainItem) {
                        CommentData.MainItem mainItem = (CommentData.MainItem) adapterItem;
                        if (TextUtils.equals(mainItem.comment_id, commentId)) {
                            adapter.remove(i); // 移除主评论
                            // After the match, the flag switches the loop to searching upward for
                            // the owning title, so no other comment is compared after that.
                            isRemovingResponses = true;
                        }
                    } else if (adapterItem instanceof CommentData.GapItem && i > 0
                            && adapter.getItem(i - 1) instanceof CommentData.MainItem
                            && TextUtils.equals(((CommentData.MainItem) adapter.getItem(i - 1)).comment_id, commentId)) {
                        // The scan runs from the end, so the gap below a comment is visited before
                        // the comment. At that point the comment is still at i-1, which is what
                        // this check relies on.
                        adapter.remove(i); // 移除间隙项
                    }
                }
            }
            adapter.notifyDataSetChanged(); // 通知适配器数据变化
            if (listener != null) {
                // The listener is told only after the rows are gone and the adapter has been
                // notified.
                listener.onCommentDeleted(commentId); // 通知评论删除
            }
        }

        // 处理头像点击事件
        private void onPortraitClick(User user, View v) {
            UserProfileActivity.openProfile(getContext(), user, "CommentMainPortrait"); // 打开用户资料
        }

        // 处理昵称点击事件
        private void onNicknameClick(User user, View v) {
            UserProfileActivity.openProfile(getContext(), user, "CommentMainNickname"); // 打开用户资料
        }

        // 显示选项菜单
        private boolean showOptionsMenu(CommentData.MainItem mainItem, View v) {
            // Overrides the menu's three actions for this comment. The menu itself decides whether
            // Delete or Report is visible.
            CommentMenuPanel menuPanel = new CommentMenuPanel(getContext(), mainItem.account_id, mainItem.nickname) {
                // 处理删除结果
                private void onDeleteResult(ProgressDialog progressDialog, CommentData.MainItem mainItem, Boolean result) {
                    DialogUtils.dismissProgress(getActivity(), progressDialog); // 隐藏进度对话框
                    // deleteComment goes through postAction, which always delivers true or false
                    // and never null, so unboxing here cannot meet a null.
                    if (result) {
                        removeComment(mainItem.comment_id); // 移除评论
                    } else {
                        Toast.makeText(getContext(), R.string.comment_delete_fail, Toast.LENGTH_SHORT).show(); // 显示失败提示
                    }
                }

                // 处理举报结果
                private void onReportResult(Boolean result) {
                    Toast.makeText(getContext(), result ? R.string.comment_report_succ : R.string.comment_report_fail, Toast.LENGTH_SHORT).show(); // 显示结果提示
                }

                @Override
                protected void onDelete() {
                    // The progress dialog opens before the request and is dismissed in
                    // onDeleteResult on both success and failure.
                    ProgressDialog progressDialog = DialogUtils.showProgress(getActivity(), getContext().getString(R.string.comment_deleting));
                    CommentApi.getInstance().deleteComment(sourceTag, mainItem.comment_id, result -> this.onDeleteResult(progressDialog, mainItem, result));
                }

                @Override
                protected void onReport() {
                    CommentApi.getInstance().reportComment(sourceTag, mainItem.comment_id, result -> this.onReportResult(result));
                }

                @Override
                protected void onReply() {
                    openEditor(mainItem); // 打开编辑器
                }
            };
            ((ESPanelActivity) getContext()).getMainPanel().addChild(menuPanel); // 添加菜单面板
            // Returning true consumes the long press, so no click follows it.
            return true;
        }

        // 处理点赞点击事件
        private void onThumbUpClick(CommentData.MainItem mainItem, View v) {
            // The like is shown at once, and the request then sends the state as it stands after
            // the flip. The call order matters: swapping the two lines would send the old state.
            toggleThumbUp(mainItem); // 切换点赞状态
            CommentApi.getInstance().thumbUp(
                    mainItem.comment_id,
                    mainItem.is_thumbup,
                    sourceTag,
                    result -> this.onThumbUpResult(mainItem, result)
            );
        }

        // 处理热门回复昵称点击事件
        private void onHotResponseNicknameClick(User user, View v) {
            UserProfileActivity.openProfile(getContext(), user, "CommentMainHotResponse"); // 打开用户资料
        }

        // 处理热门回复点击事件
        private void onHotResponseClick(CommentData.MainItem mainItem, View v) {
            // The detail screen receives the item and sourceTag. What it hands back goes through
            // onDetailUpdated.
            CommentDetailActivity.start(
                    (ESActivity) getContext(),
                    mainItem,
                    sourceTag,
                    updatedItem -> onDetailUpdated(mainItem, updatedItem)
            );
        }

        // 处理图片点击事件
        private void onImageClick(int index, View v) {
            // The listener is optional. Without one, an image tap does nothing.
            if (listener != null) {
                listener.onEnterImagePager(index); // 通知进入图片分页器
            }
        }

        // 处理项点击事件
        private void onItemClick(CommentData.MainItem mainItem, View v) {
            // Replying needs sign-in. The prompt reports the result through the callback, and only
            // a signed-in result opens the editor.
            SignInPromptPanel.showOnRoot(
                    (ESPanelActivity) getContext(),
                    "Comment",
                    null,
                    getContext().getString(R.string.comment_login_hint),
                    isLoggedIn -> this.onLoginConfirmed(mainItem, isLoggedIn)
            );
        }

        // 处理回复添加后的逻辑
        private void onResponseAdded(CommentData.MainItem mainItem, CommentData.ResponseItem responseItem) {
            // The new response is added to the item through addHotResponse. The row only redraws
            // when hot responses are shown. The listener is told in every case, and the detail
            // panel uses this to insert the response below the comment.
            mainItem.addHotResponse(responseItem);
            // 如果显示回复，通知适配器数据变化
            if (showResponses) {
                adapter.notifyDataSetChanged();
            }
            // 通知监听器回复完成
            if (listener != null) {
                listener.onCommentResponsed(responseItem);
            }
        }

        // 处理点赞结果
        private void onThumbUpResult(CommentData.MainItem mainItem, CommentData.ThumbUpItem result) {
            // A null result means the request or its parsing failed, so the optimistic flip is
            // undone by flipping again.
            if (result == null) {
                toggleThumbUp(mainItem); // 如果点赞失败，切换回原状态
            }
        }

        @Override
        protected void bind(int index, CommentData.MainItem mainItem) {
            // 创建用户对象
            User user = new User(mainItem.account_id)
                    .setNickName(mainItem.nickname)
                    .setPortrait(mainItem.portrait_url)
                    .setFavoritePicturesCount(-1)
                    .setFoldersCount(-1);
            portraitView.setPortrait(user.getPortrait()); // 设置头像
            nicknameView.setText(user.getNickName()); // 设置昵称
            ESUtils.setOnClickListener(portraitView, v -> onPortraitClick(user, v)); // 设置头像点击监听器
            ESUtils.setOnClickListener(nicknameView, v -> onNicknameClick(user, v)); // 设置昵称点击监听器

            // 设置时间
            SimpleDateFormat dateFormat = new SimpleDateFormat(getContext().getString(R.string.comment_date_format));
            // SimpleDateFormat.format treats the Long as milliseconds since the epoch. The pattern
            // comes from a string resource, so its layout can differ by locale.
            timeView.setText(dateFormat.format(Long.valueOf(mainItem.update_time)));

            // 设置内容
            contentView.setText(mainItem.content);

            // 设置点赞状态
            thumbText.setText(String.valueOf(mainItem.thumbup_sum));
            // The thumb icon takes the main color when liked and the third text color when not.
            thumbImage.setColorFilter(getContext().getResources().getColor(
                    mainItem.is_thumbup ? com.obvito.lib.R.color.design_main_color : com.obvito.lib.R.color.design_third_text
            ));
            ESUtils.setOnClickListener(thumbLayout, v -> onThumbUpClick(mainItem, v)); // 设置点赞点击监听器

            // 设置图片
            boolean hasImage = mainItem.image != null && mainItem.image.attrs != null;
            if (hasImage) {
                PictureItem imageSize = new PictureItem(mainItem.image);
                ViewGroup.LayoutParams imageLayoutParams = imageView.getLayoutParams();
                // The image width is fixed at 150dp, converted to px. The height keeps the
                // picture's aspect ratio and is capped at 200dp. Example: a 1000x2000 picture at
                // 3x density gives a width of 450px and a height of 2000*450/1000 = 900px, capped
                // to 600px.
                imageLayoutParams.width = ESUtils.dip2px(150.0f);
                // Multiplying before dividing keeps integer precision. Dividing first would round
                // height/width down, to 0 for any landscape picture.
                imageLayoutParams.height = Math.min(imageSize.height * imageLayoutParams.width / imageSize.width, ESUtils.dip2px(200.0f));
                imageView.setImageItem(imageSize);
                imageView.setVisibility(View.VISIBLE); // 显示图片
            } else {
                imageView.setVisibility(View.GONE);
            }

            // 设置热门回复
            if (FeatureSwitch.isHotResponseEnabled() && showResponses && !mainItem.hot_response.isEmpty()) {
                hotResponseLayout.setVisibility(View.VISIBLE); // 显示热门回复布局
                for (int i = 0; i < 3; i++) {
                    if (i < mainItem.hot_response.size()) {
                        hotResponseLayouts.get(i).setVisibility(View.VISIBLE); // 显示回复项
                        CommentData.ResponseItem responseItem = mainItem.hot_response.get(i);
                        User responseUser = new User(responseItem.account_id)
                                .setNickName(responseItem.nickname)
                                .setPortrait(responseItem.portrait_url)
                                .setFavoritePicturesCount(-1)
                                .setFoldersCount(-1);
                        LinearLayout responseLayout = hotResponseLayouts.get(i);
                        TextView nicknameView = (TextView) responseLayout.findViewById(R.id.tv_response_nickname);
                        TextView contentView = (TextView) responseLayout.findViewById(R.id.tv_response_content);
                        nicknameView.setText(responseUser.getNickName() + ": "); // 设置回复昵称
                        contentView.setText(responseItem.content); // 设置回复内容
                        ESUtils.setOnClickListener(nicknameView, v -> onHotResponseNicknameClick(responseUser, v)); // 设置昵称点击监听器
                    } else {
                        // Empty slots are hidden explicitly because a reused holder may still show
                        // an earlier item's replies.
                        hotResponseLayouts.get(i).setVisibility(View.GONE); // 隐藏无数据的回复项
                    }
                }
                // Without an image, tapping the hot-response block opens the detail screen. With
                // an image, its listener and clickability are cleared, which also undoes settings
                // left from an earlier bind.
                if (!hasImage) {
                    ESUtils.setOnClickListener(hotResponseLayout, v -> onHotResponseClick(mainItem, v)); // 设置热门回复点击监听器
                } else {
                    hotResponseLayout.setOnClickListener(null);
                    hotResponseLayout.setClickable(false);
                }
            } else {
                hotResponseLayout.setVisibility(View.GONE); // 隐藏热门回复布局
            }

            if (hasImage) {
                // With an image, a tap on the row opens the image pager at this row's index, and
                // the long-press menu is removed from this reused view.
                ESUtils.setOnClickListener(itemView, v -> onImageClick(index, v)); // 图片点击监听器
                itemView.setOnLongClickListener(null);
            } else {
                // Without an image, a tap starts the sign-in-then-reply flow, and a long press
                // opens the delete, report or reply menu.
                ESUtils.setOnClickListener(itemView, v -> onItemClick(mainItem, v)); // 项点击监听器
                itemView.setOnLongClickListener(v -> showOptionsMenu(mainItem, v)); // 长按显示菜单
            }
        }
    }

    /**
     * 评论回复的ViewHolder，显示回复项
     */
    public static class ResponseItem extends ESRecyclerView.ViewHolder<CommentData.ResponseItem> {
        // 适配器引用
        private final ESRecyclerView.Adapter adapter;
        // 传给评论接口的标识
        private final String sourceTag;

        // 分隔线视图
        private View separatorLine;
        // 用户头像视图
        private PortraitView portraitView;
        // 用户昵称视图
        private TextView nicknameView;
        // 评论时间视图
        private TextView timeView;
        // 回复昵称视图
        private TextView toNicknameView;
        // 回复内容视图
        private TextView contentView;

        // 构造函数，传入父布局和依赖
        public ResponseItem(@NonNull ViewGroup parentView,
                                             ESRecyclerView.Adapter adapter,
                                             String sourceTag) {
            // adapter is the list being edited when responses are deleted or replies added.
            // sourceTag is sent as the group to CommentApi.
            super(parentView, R.layout.comment_detail_response_item); // 引用回复布局
            this.adapter = adapter;
            this.sourceTag = sourceTag;

            // 绑定分隔线视图
            separatorLine = findViewById(R.id.seperate_line);
            // 绑定头像视图
            portraitView = (PortraitView) findViewById(R.id.iv_portrait);
            // 绑定昵称视图
            nicknameView = (TextView) findViewById(R.id.tv_nickname);
            // 绑定时间视图
            timeView = (TextView) findViewById(R.id.tv_time);
            // 绑定回复昵称视图
            toNicknameView = (TextView) findViewById(R.id.tv_response_to_nickname);
            // 绑定内容视图
            contentView = (TextView) findViewById(R.id.tv_response_content);
        }

        // 打开回复编辑器
        private void openEditor(CommentData.ResponseItem responseItem) {
            // Replying to a response passes its response_id and author. The result is placed in
            // the list by onReplyAdded.
            CommentEditActivity.startSubReply(
                    (ESActivity) getContext(),
                    responseItem.response_id,
                    responseItem.account_id,
                    responseItem.nickname,
                    sourceTag,
                    newResponseItem -> onReplyAdded(responseItem, newResponseItem)
            );
        }

        // 处理头像点击事件
        private void onPortraitClick(User user, View v) {
            UserProfileActivity.openProfile(getContext(), user, "CommentResponsePortrait"); // 打开用户资料
        }

        // 处理昵称点击事件
        private void onNicknameClick(User user, View v) {
            UserProfileActivity.openProfile(getContext(), user, "CommentResponseNickname"); // 打开用户资料
        }

        // 处理回复用户昵称点击事件
        private void onToNameClick(User user, View v) {
            UserProfileActivity.openProfile(getContext(), user, "CommentResponseToName"); // 打开用户资料
        }

        // 处理项点击事件
        private void onItemClick(CommentData.ResponseItem responseItem, View v) {
            // As with main comments, the reply editor opens only after the prompt reports a
            // signed-in user.
            SignInPromptPanel.showOnRoot(
                    (ESPanelActivity) getContext(),
                    "Comment",
                    null,
                    getContext().getString(R.string.comment_login_hint),
                    isLoggedIn -> this.onLoginConfirmed(responseItem, isLoggedIn)
            );
        }

        // 显示选项菜单
        private boolean showOptionsMenu(CommentData.ResponseItem responseItem, View v) {
            // Overrides the menu actions for this response. The menu chooses Delete or Report from
            // the author's account id.
            CommentMenuPanel menuPanel = new CommentMenuPanel(getContext(), responseItem.account_id, responseItem.nickname) {
                // 处理删除结果
                private void onDeleteResult(ProgressDialog progressDialog, CommentData.ResponseItem responseItem, Boolean result) {
                    DialogUtils.dismissProgress(getActivity(), progressDialog); // 隐藏进度对话框
                    if (result) {
                        // Scans from the end backward, so removing rows keeps the indices still to be
                        // visited valid. A deleted response takes its sub-replies (same response_id)
                        // with it; a deleted sub-reply goes alone. Row 0 is never visited, the same
                        // bound onReplyAdded uses.
                        for (int i = adapter.getItemCount() - 1; i > 0; i--) {
                            Object adapterItem = adapter.getItem(i);
                            if (adapterItem instanceof CommentData.ResponseItem) {
                                CommentData.ResponseItem item = (CommentData.ResponseItem) adapterItem;
                                if (TextUtils.equals(responseItem.response_id, item.response_id)
                                        && (!responseItem.isSubReponse() || TextUtils.equals(responseItem.sub_response_id, item.sub_response_id))) {
                                    adapter.remove(i); // 移除回复
                                }
                            }
                        }
                        adapter.notifyDataSetChanged(); // 通知适配器数据变化
                    } else {
                        Toast.makeText(getContext(), R.string.comment_delete_fail, Toast.LENGTH_SHORT).show(); // 显示失败提示
                    }
                }

                // 处理举报结果
                private void onReportResult(Boolean result) {
                    Toast.makeText(getContext(), result ? R.string.comment_report_succ : R.string.comment_report_fail, Toast.LENGTH_SHORT).show(); // 显示结果提示
                }

                @Override
                protected void onDelete() {
                    // The dialog is dismissed in onDeleteResult whatever the outcome. postAction
                    // never passes null, so the Boolean check there always has a value.
                    ProgressDialog progressDialog = DialogUtils.showProgress(getActivity(), getContext().getString(R.string.comment_deleting));
                    // Both ids are sent. sub_response_id may be empty, which is the case where
                    // bind shows the separator line.
                    CommentApi.getInstance().deleteResponse(sourceTag, responseItem.response_id, responseItem.sub_response_id, result -> this.onDeleteResult(progressDialog, responseItem, result));
                }

                @Override
                protected void onReport() {
                    CommentApi.getInstance().reportResponse(sourceTag, responseItem.response_id, responseItem.sub_response_id, result -> this.onReportResult(result));
                }

                @Override
                protected void onReply() {
                    openEditor(responseItem); // 打开编辑器
                }
            };
            ((ESPanelActivity) getContext()).getMainPanel().addChild(menuPanel); // 添加菜单面板
            // Consumes the long press so the row's click does not also fire.
            return true;
        }

        // 处理回复添加后的逻辑
        private void onReplyAdded(CommentData.ResponseItem responseItem, CommentData.ResponseItem newResponseItem) {
            // Walks back from the end to the last row sharing the replied-to response_id and
            // inserts the new reply just after it. Example: rows main, R1, R1-sub, R2, load-more,
            // with a reply to R1. The loop stops at index 3, so the reply lands after R1-sub. If
            // nothing matches, index stops at 1, so the reply goes right after row 0.
            int index = adapter.getItemCount();
            while (index > 1) {
                Object adapterItem = adapter.getItem(index - 1);
                if (adapterItem instanceof CommentData.ResponseItem) {
                    CommentData.ResponseItem item = (CommentData.ResponseItem) adapterItem;
                    if (TextUtils.equals(responseItem.response_id, item.response_id)) {
                        break; // 找到目标回复，停止
                    }
                }
                index--;
            }
            adapter.insert(index, newResponseItem); // 插入新回复
            adapter.notifyDataSetChanged(); // 通知适配器数据变化
        }

        // 处理登录确认后的逻辑
        private void onLoginConfirmed(CommentData.ResponseItem responseItem, boolean isLoggedIn) {
            // Nothing opens unless the prompt reports a signed-in user.
            if (isLoggedIn) {
                openEditor(responseItem); // 打开编辑器
            }
        }

        @Override
        protected void bind(int index, CommentData.ResponseItem responseItem) {
            // 创建用户对象
            User user = new User(responseItem.account_id)
                    .setNickName(responseItem.nickname)
                    .setPortrait(responseItem.portrait_url)
                    .setFavoritePicturesCount(-1)
                    .setFoldersCount(-1);
            portraitView.setPortrait(user.getPortrait()); // 设置头像
            nicknameView.setText(user.getNickName()); // 设置昵称
            ESUtils.setOnClickListener(portraitView, v -> onPortraitClick(user, v)); // 设置头像点击监听器
            ESUtils.setOnClickListener(nicknameView, v -> onNicknameClick(user, v)); // 设置昵称点击监听器

            // 设置时间
            SimpleDateFormat dateFormat = new SimpleDateFormat(getContext().getString(R.string.comment_date_format));
            // The Long is formatted as epoch milliseconds with the pattern from the string
            // resource.
            timeView.setText(dateFormat.format(Long.valueOf(responseItem.update_time)));

            // 设置回复指向
            User toUser = new User(responseItem.to_account_id)
                    .setNickName(responseItem.to_nickname)
                    .setPortrait(responseItem.to_portrait_url)
                    .setFavoritePicturesCount(-1)
                    .setFoldersCount(-1);
            // The target name is prefixed with a space, and the content below it with a colon and
            // space. These separators are built here, not in the layout.
            toNicknameView.setText(" " + toUser.getNickName()); // 设置回复用户昵称
            ESUtils.setOnClickListener(toNicknameView, v -> onToNameClick(toUser, v)); // 设置回复用户点击监听器

            // 设置内容
            contentView.setText("： " + responseItem.content);

            // 设置分隔线可见性
            if (TextUtils.isEmpty(responseItem.sub_response_id)) {
                // Only rows without a sub_response_id get the line, so each direct response starts
                // a group and its sub-replies follow it without one.
                separatorLine.setVisibility(View.VISIBLE); // 显示分隔线
            } else {
                separatorLine.setVisibility(View.GONE); // 隐藏分隔线
            }

            ESUtils.setOnClickListener(itemView, v -> onItemClick(responseItem, v)); // 设置项点击监听器
            // Response rows always get both a tap and a long-press handler. There is no image case
            // here, unlike main comments.
            itemView.setOnLongClickListener(v -> showOptionsMenu(responseItem, v)); // 长按显示菜单
        }
    }
}
