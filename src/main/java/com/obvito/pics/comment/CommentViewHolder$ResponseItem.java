package com.obvito.pics.comment;

import android.app.ProgressDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.bstoneinfo.pics.R;
import com.obvito.lib.activity.ESActivity;
import com.obvito.lib.activity.ESPanelActivity;
import com.obvito.lib.utils.ESUtils;
import com.obvito.lib.view.ESRecyclerView;
import com.obvito.pics.data.User;
import com.obvito.pics.profile.LoginHelper;
import com.obvito.pics.profile.PortraitView;
import com.obvito.pics.profile.UserProfileActivity;

import app.base.ui.util.DialogHelper;

import java.text.SimpleDateFormat;

/**
 * 评论回复的ViewHolder，显示回复项
 */
public class CommentViewHolder$ResponseItem extends ESRecyclerView.ViewHolder<CommentData.ResponseItem> {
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
    public CommentViewHolder$ResponseItem(@NonNull ViewGroup parentView,
                                         ESRecyclerView.Adapter adapter,
                                         String sourceTag) {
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
        // A reply to a reply sends the target's response id, author id and nickname. onReplyAdded
        // places the new reply in the list.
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
        UserProfileActivity.start(getContext(), user, "CommentResponsePortrait"); // 打开用户资料
    }

    // 处理昵称点击事件
    private void onNicknameClick(User user, View v) {
        UserProfileActivity.start(getContext(), user, "CommentResponseNickname"); // 打开用户资料
    }

    // 处理回复用户昵称点击事件
    private void onToNameClick(User user, View v) {
        UserProfileActivity.start(getContext(), user, "CommentResponseToName"); // 打开用户资料
    }

    // 处理项点击事件
    private void onItemClick(CommentData.ResponseItem responseItem, View v) {
        LoginHelper.requireLogin(
                (ESPanelActivity) getContext(),
                "Comment",
                null,
                getContext().getString(R.string.comment_login_hint),
                isLoggedIn -> this.onLoginConfirmed(responseItem, isLoggedIn)
        );
    }

    // 显示选项菜单
    private boolean showOptionsMenu(CommentData.ResponseItem responseItem, View v) {
        // The reply author's account id and nickname are passed to the panel. The overrides below
        // apply the chosen action to this reply, using sourceTag.
        CommentMenuPanel menuPanel = new CommentMenuPanel(getContext(), responseItem.account_id, responseItem.nickname) {
            // 处理删除结果
            private void onDeleteResult(ProgressDialog progressDialog, CommentData.ResponseItem responseItem, Boolean result) {
                DialogHelper.dismissProgressDialog(getActivity(), progressDialog); // 隐藏进度对话框
                if (result) {
                    // Scans from the end backward, so removing rows keeps the indices still to be
                    // visited valid. Every row whose response_id matches is removed, not just the
                    // pressed one. Row 0 is never visited, the same bound onReplyAdded uses.
                    for (int i = adapter.getItemCount() - 1; i > 0; i--) {
                        Object adapterItem = adapter.getItem(i);
                        if (adapterItem instanceof CommentData.ResponseItem) {
                            CommentData.ResponseItem item = (CommentData.ResponseItem) adapterItem;
                            if (TextUtils.equals(responseItem.response_id, item.response_id)) {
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
                // The dialog is passed on so the result callback can dismiss it whether the delete
                // succeeded or not.
                ProgressDialog progressDialog = DialogHelper.showProgressDialog(getActivity(), getContext().getString(R.string.comment_deleting));
                // Both ids are sent. sub_response_id may be empty, which is the case where
                // bindData shows the separator line.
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
        // Returning true consumes the long press, so the row's click listener does not also fire.
        return true;
    }

    // 处理回复添加后的逻辑
    private void onReplyAdded(CommentData.ResponseItem responseItem, CommentData.ResponseItem newResponseItem) {
        // Walks up from the bottom to the last row with the target's response_id and inserts the
        // new reply just below it. If nothing matches, index stops at 1 and the reply goes right
        // after row 0. Example: rows 0 to 5 with matches at 2 and 3 put the reply at 4.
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
        if (isLoggedIn) {
            openEditor(responseItem); // 打开编辑器
        }
    }

    @Override
    protected void bindData(int index, CommentData.ResponseItem responseItem) {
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
        // update_time is formatted as milliseconds since the epoch, using the pattern from the
        // string resource.
        timeView.setText(dateFormat.format(Long.valueOf(responseItem.update_time)));

        // 设置回复指向
        User toUser = new User(responseItem.to_account_id)
                .setNickName(responseItem.to_nickname)
                .setPortrait(responseItem.to_portrait_url)
                .setFavoritePicturesCount(-1)
                .setFoldersCount(-1);
        toNicknameView.setText(" " + toUser.getNickName()); // 设置回复用户昵称
        ESUtils.setOnClickListener(toNicknameView, v -> onToNameClick(toUser, v)); // 设置回复用户点击监听器

        // 设置内容
        contentView.setText("： " + responseItem.content);

        // 设置分隔线可见性
        if (TextUtils.isEmpty(responseItem.sub_response_id)) {
            separatorLine.setVisibility(View.VISIBLE); // 显示分隔线
        } else {
            separatorLine.setVisibility(View.GONE); // 隐藏分隔线
        }

        // Reply rows always get both the tap and the long-press handler. There is no image case as
        // in the main item.
        ESUtils.setOnClickListener(itemView, v -> onItemClick(responseItem, v)); // 设置项点击监听器
        itemView.setOnLongClickListener(v -> showOptionsMenu(responseItem, v)); // 长按显示菜单
    }
}
