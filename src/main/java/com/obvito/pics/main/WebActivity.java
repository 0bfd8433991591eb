/*
 * Opens a web page in an activity whose content is a WebFrame. open() puts the URL, title, ad
 * placement, share path and log event into intent extras. WebFrame reads the URL and ad extras on
 * its own, while this activity shows the URL and title in its custom caption bar. A toolbar menu
 * copies the URL to the clipboard.
 */
package com.obvito.pics.main;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.bstoneinfo.pics.R;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.ui.activity.CaptionToolbarActivity;
import com.obvito.lib.ui.activity.ESFrameActivity;

public class WebActivity extends CaptionToolbarActivity {

    public static void open(ESFrameActivity activity, String url, String title, String ad_placrment, String ad_subplacment, String imageSharePath, String logEvent) {
        // Built with the application context, and the frame class is passed along with the intent
        // to the caller's startActivity.
        Intent intent = new Intent(ESApplicationHelper.getContext(), WebActivity.class);
        intent.putExtra("url", url);
        intent.putExtra("title", title);
        intent.putExtra("ad_placement", ad_placrment);
        intent.putExtra("ad_subplacement", ad_subplacment);
        intent.putExtra("image_share_path", imageSharePath);
        intent.putExtra("share_log_event", logEvent);

        activity.startActivity(intent, WebFrame.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");
        ((TextView) findViewById(R.id.tv_source)).setText(url);

        ((TextView) findViewById(com.obvito.lib.R.id.tv_title)).setText(title);

        // Used as the event category for the analytics sent from the menu.
        String logEvent = getIntent().getStringExtra("share_log_event");

        addToolbarMenuButton(R.menu.image_origin_link, new ToolbarMenuListener() {
            @Override
            protected boolean onMenuItemSelected(MenuItem item) {
                // Copies the page URL from the extras, not the page currently shown in the web
                // view, to the clipboard as plain text.
                if (item.getItemId() == R.id.action_copy_web_url) {
                    ClipboardManager cm = (ClipboardManager) WebActivity.this.getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData mClipData = ClipData.newPlainText("WebUrl", url);
                    cm.setPrimaryClip(mClipData);
                    Toast.makeText(WebActivity.this, R.string.copy_succ, Toast.LENGTH_SHORT).show();
                    ESEventAnalyses.event(logEvent, "Menu", "CopyUrl");
                    return true;
                }
                // Other menu items are left unhandled.
                return false;
            }
        });
    }

    @Override
    protected int getCaptionLayoutId() {
        // This caption layout provides the tv_source and tv_title views filled in onCreate.
        return R.layout.web_caption_toolbar;
    }
}
