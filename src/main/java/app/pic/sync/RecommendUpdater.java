/*
 * Reports favorite changes and searches to the recommendation service as one-off POSTs, with only
 * analytics events recording the outcome. Text flagged by WordFilter is never sent. A search word
 * is recorded in the search history database after a successful report and skipped once recorded,
 * so it is reported at most once after a success. The shared singleton has a no-op prepare.
 */
package app.pic.sync;

import com.obvito.lib.account.ESCurrentUser;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.common.connection.ESConnection;
import com.obvito.lib.common.connection.ESJsonConnection;
import com.obvito.lib.common.connection.ESServerConnection;
import com.obvito.pics.data.PictureItem;
import com.obvito.pics.search.SearchHistoryDb;

import org.json.JSONException;
import org.json.JSONObject;

import ads.ui.WordFilter;

public class RecommendUpdater {

    /**
     * Single shared instance; the constructor is private.
     */
    public static final RecommendUpdater instance = new RecommendUpdater();

    private RecommendUpdater() {
    }

    /**
     * The body is empty; calling it only makes sure the class, and so instance, is initialized.
     */
    public static void prepare() {
    }

    // 上报收藏夹沉淀数据更新
    public void sendFavoriteUpdate(final String action, final PictureItem picItem) {
        if (WordFilter.isRestrictedText(picItem.searchWord)) {
            return;
        }
        JSONObject json = ServerRequest.createParams();
        try {
            json.put("action", action);
            json.put("pic_key", picItem.getUrlPath());
            json.put("search_word", picItem.searchWord);
            json.put("attrs", picItem.toAttrsJson());
            json.put("gender", new ESCurrentUser().getGender().value());
        } catch (JSONException err) {
        }
        ESEventAnalyses.event("UpdateFavoriteToServer", "Request", action);
        new ESServerConnection(ServerRequest.getServerApi("recommend.update") + "/v1/recommend/picture/favorite/update", ESConnection.HttpMethod.POST, json, new ESJsonConnection.JsonConnectionListener() {
            @Override
            public void onConnectionFailed(int responseCode, boolean needCheckNetwork, Exception err) {
                ESEventAnalyses.event("UpdateFavoriteToServer", "Error", action);
            }

            @Override
            public void onConnectionSuccess(JSONObject response) {
                ESEventAnalyses.event("UpdateFavoriteToServer", "Response", action);
            }
        }
        ).start();
    }

    public void sendSearchUpdate(final String action, final String caption, final String searchWord,
                                 final JSONObject extra) {
        if (WordFilter.isRestrictedText(searchWord)) {
            return;
        }
        // A word is recorded only on success, so a failed report can be sent again on a later
        // call.
        final SearchHistoryDb searchDb = new SearchHistoryDb();
        if (searchDb.isRecommended(searchWord)) {
            return;
        }
        ESEventAnalyses.event("UpdateSearchToServer", "Request", action);
        JSONObject json = ServerRequest.createParams();
        try {
            json.put("action", action);
            json.put("caption", caption);
            json.put("search_word", searchWord);
            json.put("gender", new ESCurrentUser().getGender().value());
            // extra is left out when it is null or has no keys.
            if (extra != null && extra.length() > 0) {
                json.put("extra", extra);
            }
        } catch (JSONException err) {
        }
        new ESServerConnection(ServerRequest.getServerApi("recommend.update") + "/v1/recommend/picture/search/update", ESConnection.HttpMethod.POST, json, new ESJsonConnection.JsonConnectionListener() {
            @Override
            public void onConnectionFailed(int responseCode, boolean needCheckNetwork, Exception err) {
                ESEventAnalyses.event("UpdateSearchToServer", "Error", action);
            }

            @Override
            public void onConnectionSuccess(JSONObject response) {
                ESEventAnalyses.event("UpdateSearchToServer", "Response", action);
                // Recording the word here makes later sendSearchUpdate calls for it return at the
                // isRecommended check.
                searchDb.addRecommended(searchWord);
            }
        }
        ).start();
    }
}
