/*
 * Hosts one text-entry panel for posting a topic comment, a reply to a comment, or a reply to a
 * response. Each static start method tags the Intent with a start source of 0, 1 or 2 plus its
 * ids, and `onCreate` picks the matching `CommentEditPanel` subclass. That subclass's `submit`
 * calls the matching `CommentApi` method behind a progress dialog. On success the panel sets
 * RESULT_OK with the server ids, the content and the update time, then finishes. The start
 * method's result lambda builds a `MainItem` or `ResponseItem` from those extras plus the current
 * account and user, and passes it to the caller's callback. On failure a toast is shown and the
 * panel stays open so the text can be sent again.
 */
package com.obvito.pics.comment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;

import com.bstoneinfo.pics.R;
import com.obvito.lib.account.ESAccountManager;
import com.obvito.lib.account.ESCurrentUser;
import com.obvito.lib.activity.ESActivity;
import com.obvito.lib.activity.ESPanelActivity;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.panel.ESPanel;
import com.obvito.pics.comment.CommentData.MainItem;
import com.obvito.pics.comment.CommentData.ResponseItem;

import common.ui.dialog.util.DialogUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentEditActivity extends ESPanelActivity {
    /**
     * The panel for start source 0. `topicInfo` may be null when none was passed or it failed to
     * parse.
     */
    private static class TopicCommentEditPanel extends CommentEditPanel {
        private final String topicId;
        private final String group;
        private final JSONObject topicInfo;

        public TopicCommentEditPanel(Context context, String topicId, String group, JSONObject topicInfo) {
            super(context, null);
            this.topicId = topicId;
            this.group = group;
            this.topicInfo = topicInfo;
        }

        /**
         * The dialog is dismissed in both outcomes. A non-null item means the send succeeded, and
         * the extra keys set here are the ones `startNewComment` reads back.
         */
        private void onSendResult(ProgressDialog dlg, String content, MainItem item) {
            DialogUtils.dismissProgress(getActivity(), dlg);
            if (item != null) {
                Intent intent = new Intent();
                intent.putExtra("RESULT_COMMENT_ID", item.comment_id);
                intent.putExtra("RESULT_CONTENT", content);
                intent.putExtra("RESULT_UPDATE_TIME", item.update_time);
                getActivity().setResult(RESULT_OK, intent);
                getActivity().finish();
            } else {
                Toast.makeText(getContext(), R.string.comment_send_fail, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void submit(String content) {
            ProgressDialog dlg = DialogUtils.showProgress(getActivity(), getContext().getString(R.string.comment_sending));
            CommentApi.getInstance().sendComment(topicId, group, content, topicInfo, (item) -> onSendResult(dlg, content, item));
        }
    }

    /**
     * The panel for start source 1. The target's name only fills the input hint.
     */
    private static class ReplyEditPanel extends CommentEditPanel {
        private final String commentId;
        private final String group;

        public ReplyEditPanel(Context context, String commentId, String toAccountName, String group) {
            super(context, toAccountName);
            this.commentId = commentId;
            this.group = group;
        }

        private void onSendResult(ProgressDialog dlg, String content, ResponseItem item) {
            DialogUtils.dismissProgress(getActivity(), dlg);
            if (item != null) {
                Intent intent = new Intent();
                // Only the response id, target nickname and update time come from the server item.
                // `startReply` fills `comment_id` from its own argument.
                intent.putExtra("RESULT_RESPONSE_ID", item.response_id);
                intent.putExtra("RESULT_CONTENT", content);
                intent.putExtra("RESULT_TO_NICKNAME", item.to_nickname);
                intent.putExtra("RESULT_UPDATE_TIME", item.update_time);
                getActivity().setResult(RESULT_OK, intent);
                getActivity().finish();
            } else {
                Toast.makeText(getContext(), R.string.comment_send_fail, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void submit(String content) {
            ProgressDialog dlg = DialogUtils.showProgress(getActivity(), getContext().getString(R.string.comment_sending));
            CommentApi.getInstance().sendResponse(commentId, content, group, (item) -> onSendResult(dlg, content, item));
        }
    }

    /**
     * The panel for start source 2. It needs both the response id and the target account id for
     * the API call.
     */
    private static class SubReplyEditPanel extends CommentEditPanel {
        private final String responseId;
        private final String toAccountId;
        private final String group;

        public SubReplyEditPanel(Context context, String responseId, String toAccountId, String toAccountName, String group) {
            super(context, toAccountName);
            this.responseId = responseId;
            this.toAccountId = toAccountId;
            this.group = group;
        }

        private void onSendResult(ProgressDialog dlg, String content, ResponseItem item) {
            DialogUtils.dismissProgress(getActivity(), dlg);
            if (item != null) {
                Intent intent = new Intent();
                // Carries `sub_response_id`, which makes the rebuilt item count as a sub-response
                // in the caller.
                intent.putExtra("RESULT_RESPONSE_SUB_ID", item.sub_response_id);
                intent.putExtra("RESULT_CONTENT", content);
                intent.putExtra("RESULT_TO_NICKNAME", item.to_nickname);
                intent.putExtra("RESULT_UPDATE_TIME", item.update_time);
                getActivity().setResult(RESULT_OK, intent);
                getActivity().finish();
            } else {
                Toast.makeText(getContext(), R.string.comment_send_fail, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void submit(String content) {
            ProgressDialog dlg = DialogUtils.showProgress(getActivity(), getContext().getString(R.string.comment_sending));
            CommentApi.getInstance().sendSubResponse(responseId, toAccountId, content, group, (item) -> onSendResult(dlg, content, item));
        }
    }

    /**
     * The shared base for the three panels. It inflates the edit layout, handles closing and
     * send-button state, and leaves `submit` to each subclass.
     */
    private abstract static class CommentEditPanel extends ESPanel {
        private final EditText editText;
        private final AppCompatImageView sendButton;

        public CommentEditPanel(Context context, String toAccountName) {
            super(context, R.layout.comment_edit_panel);
            editText = (EditText) findViewById(R.id.editText);
            sendButton = (AppCompatImageView) findViewById(R.id.send);

            if (!TextUtils.isEmpty(toAccountName)) {
                // This does a literal replacement of "%s", not format-string handling. Example: a
                // hint of "Reply to %s" with the name X becomes "Reply to X".
                editText.setHint(context.getString(R.string.comment_edit_hint_to).replace("%s", toAccountName));
            }
        }

        /**
         * Tapping the mask around the input dismisses the panel without sending.
         */
        private void onCloseClicked(View view) {
            dismiss();
        }

        private void onSendClicked(View view) {
            String content = editText.getText().toString();
            submit(content);
        }

        protected abstract void submit(String content);

        /**
         * Listeners are wired here, and the final `updateSendButton` call makes the button reflect
         * the initial empty text.
         */
        @Override
        protected void onLoad() {
            super.onLoad();
            setOnClickListener(R.id.mask, (view)->onCloseClicked(view));
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    updateSendButton();
                }
            });
            setOnClickListener(sendButton, (view)->onSendClicked(view));

            updateSendButton();
        }

        /**
         * Enabled whenever the text is non-empty; whitespace-only text counts as content. The icon
         * is tinted with the main color when enabled and the third-text color when disabled.
         */
        private void updateSendButton() {
            String content = editText.getText().toString();
            boolean enabled = !content.isEmpty();
            sendButton.setEnabled(enabled);
            sendButton.setColorFilter(getContext().getResources().getColor(enabled ? com.obvito.lib.R.color.design_main_color : com.obvito.lib.R.color.design_third_text));
        }
    }

    /**
     * Start source 0. Topic info is passed as a JSON string only when non-null. The callback's
     * `MainItem` is assembled locally, so fields such as image and thumb-up counts keep their
     * defaults.
     */
    public static void startNewComment(ESActivity activity, String topicId, String group, JSONObject topicInfo, final CommentApi.CommentResultCallback<MainItem> callback) {
        Intent intent = new Intent(activity, CommentEditActivity.class);
        intent.putExtra("EXTRA_START_SOURCE", 0);
        intent.putExtra("EXTRA_TOPIC_ID", topicId);
        intent.putExtra("EXTRA_GROUP", group);
        if (topicInfo != null) {
            intent.putExtra("EXTRA_TOPIC_INFO", topicInfo.toString());
        }
        // The callback runs only on RESULT_OK. A missing update time becomes 0.
        activity.startActivityForResult(intent, (int requestCode, int resultCode, Intent data) -> {
            if (resultCode == RESULT_OK && callback != null) {
                MainItem main = new MainItem();
                ESAccountManager am = ESAccountManager.sharedInstance;
                main.account_id = am.getAccountId();
                ESCurrentUser user = new ESCurrentUser();
                main.nickname = user.getNickName();
                main.portrait_url = user.getPortraitUrl();
                main.comment_id = data.getStringExtra("RESULT_COMMENT_ID");
                main.content = data.getStringExtra("RESULT_CONTENT");
                main.update_time = data.getLongExtra("RESULT_UPDATE_TIME", 0);
                callback.onResult(main);
            }
        });

        // Logged when the editor is launched, before any result is known.
        ESEventAnalyses.event("Comment_New_Click", "Group", group);
    }
    /**
     * Start source 1. The rebuilt response takes `comment_id` from the argument, and its target
     * nickname from the result extras.
     */
    public static void startReply(ESActivity activity, String commentId, String toAccountName, String group, final CommentApi.CommentResultCallback<ResponseItem> callback) {
        Intent intent = new Intent(activity, CommentEditActivity.class);
        intent.putExtra("EXTRA_START_SOURCE", 1);
        intent.putExtra("EXTRA_COMMENT_ID", commentId);
        intent.putExtra("EXTRA_TO_ACCOUNT_NAME", toAccountName);
        intent.putExtra("EXTRA_GROUP", group);
        activity.startActivityForResult(intent, (requestCode, resultCode, data) -> {
            if (resultCode == RESULT_OK && callback != null) {
                ResponseItem response = new ResponseItem();
                ESAccountManager am = ESAccountManager.sharedInstance;
                response.account_id = am.getAccountId();
                ESCurrentUser user = new ESCurrentUser();
                response.nickname = user.getNickName();
                response.portrait_url = user.getPortraitUrl();
                response.comment_id = commentId;
                response.response_id = data.getStringExtra("RESULT_RESPONSE_ID");
                response.to_nickname = data.getStringExtra("RESULT_TO_NICKNAME");
                response.content = data.getStringExtra("RESULT_CONTENT");
                response.update_time = data.getLongExtra("RESULT_UPDATE_TIME", 0);
                callback.onResult(response);
            }
        });
        Map<String, String> params = new HashMap<>();
        params.put("Group", group);
        params.put("Level", "MainReply");
        ESEventAnalyses.event("Comment_Reply_Click", params);
    }

    /**
     * Start source 2. Unlike `startReply`, the target account id and nickname come from the
     * arguments rather than the result extras.
     */
    public static void startSubReply(ESActivity activity, String responseId, String toAccountId, String toAccountName, String group, final CommentApi.CommentResultCallback<ResponseItem> callback) {
        Intent intent = new Intent(activity, CommentEditActivity.class);
        intent.putExtra("EXTRA_START_SOURCE", 2);
        intent.putExtra("EXTRA_RESPONSE_ID", responseId);
        intent.putExtra("EXTRA_TO_ACCOUNT_ID", toAccountId);
        intent.putExtra("EXTRA_TO_ACCOUNT_NAME", toAccountName);
        intent.putExtra("EXTRA_GROUP", group);
        activity.startActivityForResult(intent, (requestCode, resultCode, data) -> {
            if (resultCode == RESULT_OK && callback != null) {
                ResponseItem response = new ResponseItem();
                ESAccountManager am = ESAccountManager.sharedInstance;
                response.account_id = am.getAccountId();
                ESCurrentUser user = new ESCurrentUser();
                response.nickname = user.getNickName();
                response.portrait_url = user.getPortraitUrl();
                response.response_id = responseId;
                response.to_account_id = toAccountId;
                response.to_nickname = toAccountName;
                response.sub_response_id = data.getStringExtra("RESULT_RESPONSE_SUB_ID");
                response.content = data.getStringExtra("RESULT_CONTENT");
                response.update_time = data.getLongExtra("RESULT_UPDATE_TIME", 0);
                callback.onResult(response);
            }
        });
        Map<String, String> params = new HashMap<>();
        params.put("Group", group);
        params.put("Level", "SubReply");
        ESEventAnalyses.event("Comment_Reply_Click", params);
   }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        CommentEditPanel panel = null;
        String group = getIntent().getStringExtra("EXTRA_GROUP");

        // A missing source defaults to 0, which opens the topic-comment panel.
        int startSource = getIntent().getIntExtra("EXTRA_START_SOURCE", 0);
        switch (startSource) {
            case 0:
                String topicId = getIntent().getStringExtra("EXTRA_TOPIC_ID");
                String strTopicInfo = getIntent().getStringExtra("EXTRA_TOPIC_INFO");
                JSONObject topicInfo = null;
                if (!TextUtils.isEmpty(strTopicInfo)) {
                    // Malformed topic info JSON is ignored, and the panel then gets a null
                    // `topicInfo`.
                    try {
                        topicInfo = new JSONObject(strTopicInfo);
                    } catch (JSONException e) {
                    }
                }
                panel = new TopicCommentEditPanel(this, topicId, group, topicInfo);
                break;
            case 1:
                String commentId = getIntent().getStringExtra("EXTRA_COMMENT_ID");
                String toAccountName = getIntent().getStringExtra("EXTRA_TO_ACCOUNT_NAME");
                panel = new ReplyEditPanel(this, commentId, toAccountName, group);
                break;
            case 2:
                String responseId = getIntent().getStringExtra("EXTRA_RESPONSE_ID");
                String toAccountId = getIntent().getStringExtra("EXTRA_TO_ACCOUNT_ID");
                String subToAccountName = getIntent().getStringExtra("EXTRA_TO_ACCOUNT_NAME");
                panel = new SubReplyEditPanel(this, responseId, toAccountId, subToAccountName, group);
                break;
        }
        // An unrecognized source leaves no main panel set.
        if (panel != null) {
            setMainPanel(panel);
        }
    }
}
