package com.obvito.pics.comment;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import com.bstoneinfo.pics.R;
import com.obvito.lib.account.ESAccountManager;
import com.obvito.lib.panel.dialog.ESBottomDialogPanel;

/**
 * Long-press menu of a comment or response, titled with the author's nickname. It offers Reply,
 * plus Delete on the signed-in user's own entries and Report on everyone else's. The chosen action
 * runs after the menu is dismissed.
 */
public class CommentMenuPanel extends ESBottomDialogPanel {

    public CommentMenuPanel(Context context, String accountId, String nickname) {
        super(context, R.layout.comment_menu_panel, nickname, true);

        boolean isMine = ESAccountManager.sharedInstance.isSignin()
                && TextUtils.equals(accountId, ESAccountManager.sharedInstance.getAccountId());
        findViewById(R.id.tv_delete).setVisibility(isMine ? View.VISIBLE : View.GONE);
        findViewById(R.id.tv_report).setVisibility(isMine ? View.GONE : View.VISIBLE);

        setOnClickListener(R.id.tv_reply, v -> onMenuClick(this::onReply));
        setOnClickListener(R.id.tv_delete, v -> onMenuClick(this::onDelete));
        setOnClickListener(R.id.tv_report, v -> onMenuClick(this::onReport));
    }

    private void onMenuClick(Runnable action) {
        dismiss();
        action.run();
    }

    protected void onReply() {
    }

    protected void onDelete() {
    }

    protected void onReport() {
    }
}
