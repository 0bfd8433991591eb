/*
 * Shows one main comment with its responses and hands the possibly changed comment back to the
 * caller. `start` serializes the `MainItem` to JSON in an extra, and `onCreate` parses it and
 * wraps a `CommentDetailPanel` in a captioned panel. `finish` writes the current item back as
 * JSON, or leaves the extra out once the comment is deleted. The result callback in `start` turns
 * a missing or empty extra into null.
 */
package com.obvito.pics.comment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.bstoneinfo.pics.R;
import com.obvito.lib.activity.ESActivity;
import com.obvito.lib.activity.ESPanelActivity;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.panel.ESCaptionPanel;
import com.obvito.pics.comment.CommentData.MainItem;

public class CommentDetailActivity extends ESPanelActivity {
    private CommentDetailPanel detailPanel;
    private MainItem commentItem;

    /**
     * The callback receives null when the comment was deleted on this screen, and a parsed
     * `MainItem` otherwise.
     */
    public static void start(ESActivity activity, MainItem item, String group, final CommentDetailCallback callback) {
        Intent intent = new Intent(activity, CommentDetailActivity.class);
        intent.putExtra("EXTRA_COMMENT_ITEM", item.toJson());
        intent.putExtra("EXTRA_TOPIC_GROUP", group);
        activity.startActivityForResult(intent, (requestCode, resultCode, data) -> {
            MainItem outCommentItem;
            String jsonStr = data.getStringExtra("EXTRA_COMMENT_ITEM");
            if (TextUtils.isEmpty(jsonStr)) {
                outCommentItem = null;
            } else {
                outCommentItem = MainItem.fromJson(jsonStr);
            }
            if (callback != null) {
                callback.onResult(outCommentItem);
            }
        });
    }

    public interface CommentDetailCallback {
        void onResult(MainItem item);
    }

    @Override
    public void finish() {
        Intent intent = new Intent();
        // The panel hook runs before the result Intent is filled.
        detailPanel.beforeFinish();

        // The item is null only after deletion. The missing extra then becomes a null result for
        // the caller.
        if (commentItem != null) {
            intent.putExtra("EXTRA_COMMENT_ITEM", commentItem.toJson());
        }
        // RESULT_OK is set on every finish, including a plain back press, so the caller's callback
        // always runs.
        setResult(Activity.RESULT_OK, intent);
        super.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        commentItem = MainItem.fromJson(getIntent().getStringExtra("EXTRA_COMMENT_ITEM"));
        String group = getIntent().getStringExtra("EXTRA_TOPIC_GROUP");

        // Deleting the comment clears the item before finishing, which is how `finish` knows to
        // return no item.
        detailPanel = new CommentDetailPanel(this, commentItem, group) {
            @Override
            public void onCommentDeleted(String comment_id) {
                commentItem = null;
                finish();
            }
        };
        ESCaptionPanel panel = new ESCaptionPanel(detailPanel);
        panel.setCaption(getString(R.string.comment_detail_title));
        setMainPanel(panel);

        ESEventAnalyses.event("Comment_ViewMore", "group", group);
    }



}
