/*
 * Opens a screen for one keyword. The static start method packs the keyword and two counts into an
 * Intent. onCreate reads them back under the same extra keys, builds a CommunityPanel from them,
 * wraps it in a captioned panel titled with the keyword, and installs that as the main panel. The
 * key strings must match in both methods.
 */
package com.obvito.pics.comment;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bstoneinfo.pics.R;
import com.obvito.lib.activity.ESPanelActivity;
import com.obvito.lib.panel.ESCaptionPanel;

/**
 * 社区页面Activity，显示某个关键词下的评论
 */
public class CommunityActivity extends ESPanelActivity {
    /**
     * 启动社区页面
     * @param context 上下文
     * @param keyword 关键词
     * @param commentCount 文字评论数量
     * @param discussionCount 图片评论数量
     */
    public static void start(Context context, String keyword, int commentCount, int discussionCount) {
        Intent intent = new Intent(context, CommunityActivity.class); // 创建Intent
        intent.putExtra("EXTRA_KEYWORD", keyword); // 设置关键词
        intent.putExtra("EXTRA_TEXT_COMMENT_COUNT", commentCount); // 设置文字评论数量
        intent.putExtra("EXTRA_PIC_COMMENT_COUNT", discussionCount); // 设置图片评论数量
        context.startActivity(intent); // 启动Activity
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // 获取传入的Intent数据
        String keyword = getIntent().getStringExtra("EXTRA_KEYWORD");
        // If a count extra is absent, it arrives as -1 and is passed on to CommunityPanel
        // unchanged.
        int commentCount = getIntent().getIntExtra("EXTRA_TEXT_COMMENT_COUNT", -1);
        int discussionCount = getIntent().getIntExtra("EXTRA_PIC_COMMENT_COUNT", -1);
        

        // 创建社区面板
        CommunityPanel communityPanel = new CommunityPanel(this, keyword, commentCount, discussionCount);
        // 包装到标题面板中
        ESCaptionPanel captionPanel = new ESCaptionPanel(communityPanel);
        // Each "%s" is replaced literally rather than formatted, so "%s talk" with keyword "cat"
        // becomes "cat talk".
        captionPanel.setCaption(getString(R.string.community_activity_title).replace("%s", keyword)); // 设置标题，替换关键词
        captionPanel.hideToolbarSeperateLine(); // 隐藏工具栏分隔线
        // The wrapper, not the CommunityPanel itself, becomes the main panel, so the caption shows
        // above the content.
        setMainPanel(captionPanel); // 添加标题面板
    }
}
