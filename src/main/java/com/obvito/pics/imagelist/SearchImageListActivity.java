/*
 * Opens a web image list for a search and records its results once in the search history database.
 * startSearch packs the search parameters into intent extras. onCreate reads back the table name
 * and search time, and the first onImagesLoaded call saves the loaded items with them.
 */
package com.obvito.pics.imagelist;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.Nullable;

import com.obvito.lib.activity.ESActivity;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.common.connection.ESServerConnection;
import com.obvito.pics.data.PictureItem;
import com.obvito.pics.search.SearchHistoryDb;

import java.util.List;

public class SearchImageListActivity extends WebImageListActivity{
    public interface ResultCallback{
        void onResult(boolean isSaved);
    }
    public static void startSearch(final ESActivity activity, String title, String key, String tableName, long searchTime, String adSubPlacement, int reportPlacement, String entrySource, final ResultCallback callback) {
        activity.hideSoftInput();
        Intent intent = new Intent(ESApplicationHelper.getContext(), SearchImageListActivity.class);
        intent.putExtra("title", title);
        intent.putExtra("key", key);
        intent.putExtra("reportPlacement", reportPlacement);
        intent.putExtra("tableName", tableName);
        intent.putExtra("searchTime", searchTime);
        intent.putExtra("adSubPlacement", adSubPlacement);
        intent.putExtra("entrySource", entrySource);

        // Without a callback the activity is started plainly. With one it is marked fromSearch and
        // started for a result, and the callback receives true only when the result code is 2.
        if (callback == null) {
            activity.startActivity(intent);
        } else {
            intent.putExtra("fromSearch", true);
            activity.startActivityForResult(intent, new ESActivity.ActivityResultListener() {
                @Override
                public void onResult(int requestCode, int rl, Intent resultIntent) {
                    callback.onResult(rl == 2);
                }
            });
        }
    }

    /**
     * Guards onImagesLoaded so only the first loaded list is saved for this activity instance.
     */
    private boolean reported;
    private String tableName;
    private long searchTime;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tableName = getIntent().getStringExtra("tableName");
        // startSearch always puts searchTime, so the current server time is used only when the
        // activity is started without that extra.
        searchTime = getIntent().getLongExtra("searchTime", ESServerConnection.getServerTime());
    }

    @Override
    protected void onImagesLoaded(List<PictureItem> data) {
        super.onImagesLoaded(data);
        if (!reported) {
            new SearchHistoryDb().saveSearchResult(tableName, title, searchKey, data, searchTime);
            reported = true;
        }
    }
}
