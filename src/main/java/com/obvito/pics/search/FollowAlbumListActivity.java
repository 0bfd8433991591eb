/*
 * Screen hosting a FavoriteListFrame for the table named by the TableName extra, under a caption
 * taken from the title extra. A search button opening SearchActivity is added only when AppConfig
 * allows search. Only the Recent table gets a clear menu, and its button is shown only while list
 * section 0 has items, rechecked whenever the list reports a change.
 */
package com.obvito.pics.search;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.bstoneinfo.pics.R;
import com.obvito.lib.ui.activity.CaptionToolbarActivity;
import com.obvito.lib.ui.frame.ESFrame;
import com.obvito.pics.app.AppConfig;

public class FollowAlbumListActivity extends CaptionToolbarActivity {
    private String tableName;
    private FavoriteListFrame albumList;
    private ImageView clearMenuButton;

    /**
     * clearMenuButton stays null for tables other than Recent, and until the menu button is added,
     * so list changes in those cases do nothing here.
     */
    private void refreshEmptyView() {
        if (clearMenuButton != null) {
            if (albumList.adapter.getItemCount(0) > 0) {
                clearMenuButton.setVisibility(View.VISIBLE);
            } else {
                clearMenuButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        tableName = intent.getStringExtra("TableName");
        setCaption(intent.getStringExtra("title"));
        ESFrame rootFrame = new ESFrame(this);
        rootFrame.getRootView().setBackgroundColor(Color.WHITE);
        attachFrame(rootFrame);
        albumList = new FavoriteListFrame(this, tableName) {
            @Override
            protected void onListChanged() {
                refreshEmptyView();
            }
        };
        rootFrame.addChild(albumList);
        if (AppConfig.isSearchOpen()) {
            addToolbarRightButton(R.drawable.ic_search, v -> startActivity(new Intent(FollowAlbumListActivity.this, SearchActivity.class)));
        }
        if (TextUtils.equals(tableName, "Recent")) {
            clearMenuButton = addToolbarMenuButton(R.menu.recent_albumlist, new ToolbarMenuListener() {
                @Override
                public boolean onMenuItemSelected(MenuItem menuItem) {
                    // Only the clear action is handled; clear empties both the store and the list,
                    // whose refresh then hides this button.
                    if (menuItem.getItemId() == R.id.action_clear) {
                        albumList.clear();
                        return true;
                    }
                    return false;
                }
            });
            // Sets the first visibility, since any list change reported before this point found
            // the button null.
            refreshEmptyView();
        }
    }
}
