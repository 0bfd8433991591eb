/*
 * Applies the shared sync base class to followed searches stored in search history. Each local row
 * becomes a record with caption, search word and thumbnail JSON, and server arrays are handed to
 * SearchHistoryDb to merge.
 */
package app.pic.sync;

import android.database.Cursor;

import com.obvito.lib.data.ESDBHelper;
import com.obvito.pics.search.SearchHistoryDb;
import com.obvito.pics.search.SearchItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowDataSource extends PicDataSync {
    public static final FollowDataSource INSTANCE = new FollowDataSource();

    public static void prepare() {
        // ensure singleton is initialized
    }

    private FollowDataSource() {
        super("Search", "Follow", "follow");
    }

    @Override
    ESDBHelper getDatabase() {
        return new SearchHistoryDb();
    }

    @Override
    protected String getPrimaryColumn() {
        // The local searchWord column is matched to the server's caption key, because fillRecord
        // writes searchWord under "caption".
        return "searchWord";
    }

    @Override
    protected String getServerKeyColumn() {
        return "caption";
    }

    @Override
    protected void fillRecord(Cursor cursor, JSONObject record) throws JSONException {
        SearchItem item = new SearchItem(cursor);
        record.put("caption", item.searchWord);
        // The names cross over: the item's searchKey goes out as search_word, while its searchWord
        // goes out as caption.
        record.put("search_word", item.searchKey);
        record.put("result_thumbs", item.thumbsToJson());
    }

    @Override
    protected void saveItems(JSONArray jsonArray) {
        SearchHistoryDb db = new SearchHistoryDb();
        db.syncFromServer(jsonArray, true);
    }
}
