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
import com.obvito.pics.data.ImageSize;
import com.obvito.pics.data.User;
import com.obvito.pics.imagelist.ImageItemView;
import com.obvito.pics.profile.LoginHelper;
import com.obvito.pics.profile.PortraitView;
import com.obvito.pics.profile.UserProfileActivity;

import app.base.ui.util.DialogHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 评论主项的ViewHolder，处理主评论及其回复
 */
public class CommentViewHolder$MainItem extends ESRecyclerView.ViewHolder<CommentData.MainItem> {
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
    public CommentViewHolder$MainItem(@NonNull ViewGroup parentView, 
                                     ESRecyclerView.Adapter adapter,
                                     String sourceTag,
                                     boolean showResponses,
                                     CommentData.ViewHolderListener listener) {
        // showResponses decides whether hot replies are drawn and whether a new reply causes a
        // redraw. listener may be null and is checked before every use.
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
        // The layout has exactly three reply slots. bindData shows at most the first three entries
        // of hot_response, one per slot.
        hotResponseLayouts.add(findViewById(R.id.response_0));
        hotResponseLayouts.add(findViewById(R.id.response_1));
        hotResponseLayouts.add(findViewById(R.id.response_2));
    }

    // 处理详情更新后的逻辑
    private void onDetailUpdated(CommentData.MainItem mainItem, CommentData.MainItem updatedItem) {
        // A null result from the detail screen means the comment no longer exists, so it is
        // removed from the list instead of refreshed.
        if (updatedItem != null) {
            mainItem.is_thumbup = updatedItem.is_thumbup; // 更新点赞状态
            mainItem.thumbup_sum = updatedItem.thumbup_sum; // 更新点赞数
            mainItem.response_sum = updatedItem.response_sum; // 更新回复总数
            // The list is cleared and refilled in place, so the row keeps its own list object
            // while showing the updated replies.
            mainItem.hot_response.clear(); // 清除旧回复
            mainItem.hot_response.addAll(updatedItem.hot_response); // 添加新回复
        } else {
            removeComment(mainItem.comment_id); // 移除评论
        }
        adapter.notifyDataSetChanged(); // 通知适配器数据变化
    }

    // 处理登录确认后的逻辑
    private void onLoginConfirmed(CommentData.MainItem mainItem, boolean isLoggedIn) {
        if (isLoggedIn) {
            openEditor(mainItem); // 打开编辑器
        }
    }

    // 切换点赞状态
    private void toggleThumbUp(CommentData.MainItem mainItem) {
        // Flips the like locally before the server answers. A second call restores the previous
        // count and state, and onThumbUpResult relies on that. Example: 5 liked becomes 4 not
        // liked, then back to 5 liked.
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
        CommentEditActivity.startReply((ESActivity) getContext(), 
                                      mainItem.comment_id,
                                      mainItem.nickname,
                                      sourceTag,
                                      responseItem -> onResponseAdded(mainItem, responseItem));
    }

    // 移除评论，并更新其所属标题中的数量
    private void removeComment(String commentId) {
        // Scans from the last row to the first so removing a row never shifts indices that are
        // still to be visited. Every gap row below the matching comment is removed. After the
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
                    // Only the nearest title above the removed comment is decremented.
                    isRemovingResponses = false;
                }
            } else {
                if (adapterItem instanceof CommentData.MainItem) {
                    CommentData.MainItem mainItem = (CommentData.MainItem) adapterItem;
                    if (TextUtils.equals(mainItem.comment_id, commentId)) {
                        adapter.remove(i); // 移除主评论
                        isRemovingResponses = true;
                    }
                } else if (adapterItem instanceof CommentData.GapItem) {
                    adapter.remove(i); // 移除间隙项
                }
            }
        }
        adapter.notifyDataSetChanged(); // 通知适配器数据变化
        if (listener != null) {
            listener.onCommentDeleted(commentId); // 通知评论删除
        }
    }

    // 处理头像点击事件
    private void onPortraitClick(User user, View v) {
        UserProfileActivity.start(getContext(), user, "CommentMainPortrait"); // 打开用户资料
    }

    // 处理昵称点击事件
    private void onNicknameClick(User user, View v) {
        UserProfileActivity.start(getContext(), user, "CommentMainNickname"); // 打开用户资料
    }

    // 显示选项菜单
    private boolean showOptionsMenu(CommentData.MainItem mainItem, View v) {
        // The author's account id and nickname are passed to the panel. The overrides below apply
        // the chosen action to this comment, using sourceTag.
        CommentMenuPanel menuPanel = new CommentMenuPanel(getContext(), mainItem.account_id, mainItem.nickname) {
            // 处理删除结果
            private void onDeleteResult(ProgressDialog progressDialog, CommentData.MainItem mainItem, Boolean result) {
                DialogHelper.dismissProgressDialog(getActivity(), progressDialog); // 隐藏进度对话框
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
                // The dialog is passed on so the result callback can dismiss it whether the delete
                // succeeded or not.
                ProgressDialog progressDialog = DialogHelper.showProgressDialog(getActivity(), getContext().getString(R.string.comment_deleting));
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
        // Returning true consumes the long press, so the row's click listener does not also fire.
        return true;
    }

    // 处理点赞点击事件
    private void onThumbUpClick(CommentData.MainItem mainItem, View v) {
        // The like is toggled before the request, so is_thumbup already holds the requested new
        // state when it is sent.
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
        UserProfileActivity.start(getContext(), user, "CommentMainHotResponse"); // 打开用户资料
    }

    // 处理热门回复点击事件
    private void onHotResponseClick(CommentData.MainItem mainItem, View v) {
        CommentDetailActivity.start(
                (ESActivity) getContext(),
                mainItem,
                sourceTag,
                updatedItem -> onDetailUpdated(mainItem, updatedItem)
        );
    }

    // 处理图片点击事件
    private void onImageClick(int index, View v) {
        if (listener != null) {
            listener.onEnterImagePager(index); // 通知进入图片分页器
        }
    }

    // 处理项点击事件
    private void onItemClick(CommentData.MainItem mainItem, View v) {
        // Replying needs a login. The editor opens only when the callback reports a logged-in
        // user.
        LoginHelper.requireLogin(
                (ESPanelActivity) getContext(),
                "Comment",
                null,
                getContext().getString(R.string.comment_login_hint),
                isLoggedIn -> this.onLoginConfirmed(mainItem, isLoggedIn)
        );
    }

    // 处理回复添加后的逻辑
    private void onResponseAdded(CommentData.MainItem mainItem, CommentData.ResponseItem responseItem) {
        // The reply is added to the item even when showResponses is false. In that case only the
        // redraw is skipped.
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
        // A null result means the request failed. Toggling again restores the count and state from
        // before the tap.
        if (result == null) {
            toggleThumbUp(mainItem); // 如果点赞失败，切换回原状态
        }
    }

    @Override
    protected void bindData(int index, CommentData.MainItem mainItem) {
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
        // update_time is formatted as milliseconds since the epoch, using the pattern from the
        // string resource.
        timeView.setText(dateFormat.format(Long.valueOf(mainItem.update_time)));

        // 设置内容
        contentView.setText(mainItem.content);

        // 设置点赞状态
        thumbText.setText(String.valueOf(mainItem.thumbup_sum));
        thumbImage.setColorFilter(getContext().getResources().getColor(
                mainItem.is_thumbup ? com.obvito.lib.R.color.design_main_color : com.obvito.lib.R.color.design_third_text
        ));
        ESUtils.setOnClickListener(thumbLayout, v -> onThumbUpClick(mainItem, v)); // 设置点赞点击监听器

        // 设置图片
        boolean hasImage = mainItem.image != null && mainItem.image.attrs != null;
        if (hasImage) {
            ImageSize imageSize = new ImageSize(mainItem.image);
            ViewGroup.LayoutParams imageLayoutParams = imageView.getLayoutParams();
            imageLayoutParams.width = ESUtils.dip2px(150.0f);
            // Width is fixed at 150dp, and height follows the image's aspect ratio, capped at
            // 200dp. Example at 3x density: a 600x400 image at 450px wide gets 300px high. A
            // 400x800 image would get 900px, capped to 600px.
            imageLayoutParams.height = Math.min(imageSize.height * imageLayoutParams.width / imageSize.width, ESUtils.dip2px(200.0f));
            imageView.setImageItem(imageSize);
            imageView.setVisibility(View.VISIBLE); // 显示图片
        }

        // 设置热门回复
        if (FeatureSwitch.isHotResponseEnabled() && showResponses && !mainItem.hot_response.isEmpty()) {
            hotResponseLayout.setVisibility(View.VISIBLE); // 显示热门回复布局
            // Slots beyond the reply count are hidden, so a recycled row does not keep showing
            // another comment's replies.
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
                    // These locals are the reply slot's own views. They shadow the fields of the
                    // same name.
                    TextView nicknameView = (TextView) responseLayout.findViewById(R.id.tv_response_nickname);
                    TextView contentView = (TextView) responseLayout.findViewById(R.id.tv_response_content);
                    nicknameView.setText(responseUser.getNickName() + ": "); // 设置回复昵称
                    contentView.setText(responseItem.content); // 设置回复内容
                    ESUtils.setOnClickListener(nicknameView, v -> onHotResponseNicknameClick(responseUser, v)); // 设置昵称点击监听器
                } else {
                    hotResponseLayouts.get(i).setVisibility(View.GONE); // 隐藏无数据的回复项
                }
            }
            // The reply block opens the detail screen only for comments without an image.
            if (!hasImage) {
                ESUtils.setOnClickListener(hotResponseLayout, v -> onHotResponseClick(mainItem, v)); // 设置热门回复点击监听器
            }
        } else {
            hotResponseLayout.setVisibility(View.GONE); // 隐藏热门回复布局
        }

        // A tap on a comment with an image opens the image pager at this position, and no
        // long-press menu is set here. Otherwise a tap opens the reply editor after login, and a
        // long press shows the options menu.
        if (hasImage) {
            ESUtils.setOnClickListener(itemView, v -> onImageClick(index, v)); // 图片点击监听器
        } else {
            ESUtils.setOnClickListener(itemView, v -> onItemClick(mainItem, v)); // 项点击监听器
            itemView.setOnLongClickListener(v -> showOptionsMenu(mainItem, v)); // 长按显示菜单
        }
    }
}
