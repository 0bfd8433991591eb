package com.obvito.pics.profile;

import androidx.annotation.WorkerThread;

import app.pic.sync.ServerRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.connection.ESApiConnection;
import com.obvito.pics.data.CurrentUser;
import com.obvito.pics.data.PictureData;
import com.obvito.pics.data.ResultCallback;
import com.obvito.pics.data.User;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Follows or unfollows another user, and loads a user's following and follower lists.
 */
public class UserFollowAPI {

    /**
     * Asynchronous; the callback runs on the caller thread with true on success. On success the
     * user's follow state and follower count change, the signed-in user's following count changes,
     * and both are announced through NOTIFICATION_USER_DATA_CHANGED.
     */
    public static void follow(final boolean follow, final User user, final ResultCallback<Boolean> callback) {
        String api = ServerRequest.defaultServerApi() + (follow ? "/v1/user/follow" : "/v1/user/unfollow");
        JSONObject params = ServerRequest.createParams();

        try {
            params.put("to_account_id", user.getAccountId());
        } catch (JSONException e) {
        }

        final ESApiConnection connection = new ESApiConnection(api, params);
        connection.setFinishedListenerOnCallerThread(success -> {
            if (success) {
                int delta = follow ? 1 : -1;
                if (user.isFollowedByMe() != follow) {
                    user.setFollowedByMe(follow);
                    user.setFollowerCount(user.getFollowerCount() + delta);
                    user.notifyDataChanged();

                    CurrentUser me = new CurrentUser();
                    me.setFollowingCount(me.getFollowingCount() + delta);
                    me.saveAppData();
                    me.notifyDataChanged();
                }
            }
            if (callback != null) {
                callback.onResult(success);
            }
        });
        connection.startAsync();
    }

    /**
     * Users that accountId follows, one page from cursor (0 for the first page); null on failure.
     */
    @WorkerThread
    public static PictureData.UserList loadFollowing(String accountId, long cursor) {
        return loadUserList(ServerRequest.defaultServerApi() + "/v1/user/following", accountId, cursor);
    }

    /**
     * Users that follow accountId, one page from cursor (0 for the first page); null on failure.
     */
    @WorkerThread
    public static PictureData.UserList loadFollowers(String accountId, long cursor) {
        return loadUserList(ServerRequest.defaultServerApi() + "/v1/user/followers", accountId, cursor);
    }

    @WorkerThread
    private static PictureData.UserList loadUserList(String api, String accountId, long cursor) {
        JSONObject params = ServerRequest.createParams();

        try {
            params.put("to_account_id", accountId);
            params.put("cursor", cursor);
        } catch (JSONException e) {
        }

        ESApiConnection connection = new ESApiConnection(api, params);
        if (connection.startSync()) {
            try {
                return new Gson().fromJson(connection.getData().toString(), new TypeToken<PictureData.UserList>() {
                }.getType());
            } catch (Throwable error) {
                ESEventAnalyses.reportError(error);
            }
        }
        return null;
    }
}
