package com.obvito.pics.comment;

import com.obvito.lib.common.connection.ESConnection;
import com.obvito.lib.common.connection.ESJsonConnection;
import com.obvito.lib.common.connection.ESServerConnection;

import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Type;

import app.pic.sync.ServerRequest;

/**
 * Server calls of the comment community. Every call is a JSON POST under the default server API;
 * the callback runs on the main thread and gets null (or false) when the request or the parsing
 * fails.
 */
public class CommentApi {
    public interface CommentResultCallback<T> {
        void onResult(T result);
    }

    private static final CommentApi instance = new CommentApi();

    public static CommentApi getInstance() {
        return instance;
    }

    private CommentApi() {
    }

    private static String api(String path) {
        return ServerRequest.defaultServerApi() + path;
    }

    private static void put(JSONObject params, String key, Object value) {
        // Keys are non-null literals, so put does not throw; the catch only satisfies the checked
        // exception.
        try {
            params.put(key, value);
        } catch (JSONException e) {
        }
    }

    /**
     * Posts the params and hands the response's data object, parsed into type, to the callback.
     */
    private <T> void post(String path, JSONObject params, final Type type, final CommentResultCallback<T> callback) {
        ESConnection connection = new ESServerConnection(api(path), ESConnection.HttpMethod.POST, params, new ESJsonConnection.JsonConnectionListener() {
            @Override
            public void onConnectionFailed(int code, boolean needCheckNetwork, Exception error) {
                if (callback != null) {
                    callback.onResult(null);
                }
            }

            @Override
            public void onConnectionSuccess(JSONObject json) {
                T result = null;
                try {
                    result = new Gson().fromJson(json.toString(), type);
                } catch (Exception error) {
                }
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
        connection.start();
    }

    /**
     * Like post, but only tells whether the server accepted the request.
     */
    private void postAction(String path, JSONObject params, final CommentResultCallback<Boolean> callback) {
        post(path, params, Object.class, callback == null ? null : (Object result) -> callback.onResult(result != null));
    }

    /**
     * One page of a topic's comments; cursor 0 asks for the first page, which also carries the hot
     * comments.
     */
    public void queryComments(String topicId, String group, long cursor, CommentResultCallback<CommentData.TopicCommentResult> callback) {
        JSONObject params = ServerRequest.createParams();
        put(params, "topic_id", topicId);
        put(params, "group", group);
        put(params, "cursor", cursor);
        post("/v1/comment/query", params, CommentData.TopicCommentResult.class, callback);
    }

    /**
     * One page of the responses to a comment.
     */
    public void queryResponses(String commentId, String group, long cursor, CommentResultCallback<CommentData.ResponseDetailResult> callback) {
        JSONObject params = ServerRequest.createParams();
        put(params, "comment_id", commentId);
        put(params, "group", group);
        put(params, "cursor", cursor);
        post("/v1/comment/response/query", params, CommentData.ResponseDetailResult.class, callback);
    }

    public void sendComment(String topicId, String group, String content, JSONObject topicInfo, CommentResultCallback<CommentData.MainItem> callback) {
        JSONObject params = ServerRequest.createParams();
        put(params, "topic_id", topicId);
        put(params, "group", group);
        put(params, "content", content);
        if (topicInfo != null) {
            put(params, "topic_info", topicInfo);
        }
        post("/v1/comment/add", params, CommentData.MainItem.class, callback);
    }

    public void sendResponse(String commentId, String content, String group, CommentResultCallback<CommentData.ResponseItem> callback) {
        JSONObject params = ServerRequest.createParams();
        put(params, "comment_id", commentId);
        put(params, "content", content);
        put(params, "group", group);
        post("/v1/comment/response/add", params, CommentData.ResponseItem.class, callback);
    }

    public void sendSubResponse(String responseId, String toAccountId, String content, String group, CommentResultCallback<CommentData.ResponseItem> callback) {
        JSONObject params = ServerRequest.createParams();
        put(params, "response_id", responseId);
        put(params, "to_account_id", toAccountId);
        put(params, "content", content);
        put(params, "group", group);
        post("/v1/comment/response/sub/add", params, CommentData.ResponseItem.class, callback);
    }

    /**
     * isThumbup is the new state: true to like, false to take the like back.
     */
    public void thumbUp(String commentId, boolean isThumbup, String group, CommentResultCallback<CommentData.ThumbUpItem> callback) {
        JSONObject params = ServerRequest.createParams();
        put(params, "comment_id", commentId);
        put(params, "is_thumbup", isThumbup);
        put(params, "group", group);
        post("/v1/comment/thumbup", params, CommentData.ThumbUpItem.class, callback);
    }

    public void deleteComment(String group, String commentId, CommentResultCallback<Boolean> callback) {
        JSONObject params = ServerRequest.createParams();
        put(params, "group", group);
        put(params, "comment_id", commentId);
        postAction("/v1/comment/delete", params, callback);
    }

    public void reportComment(String group, String commentId, CommentResultCallback<Boolean> callback) {
        JSONObject params = ServerRequest.createParams();
        put(params, "group", group);
        put(params, "comment_id", commentId);
        postAction("/v1/comment/report", params, callback);
    }

    /**
     * subResponseId is empty for a direct response and set for a response to a response.
     */
    public void deleteResponse(String group, String responseId, String subResponseId, CommentResultCallback<Boolean> callback) {
        JSONObject params = ServerRequest.createParams();
        put(params, "group", group);
        put(params, "response_id", responseId);
        put(params, "sub_response_id", subResponseId);
        postAction("/v1/comment/response/delete", params, callback);
    }

    public void reportResponse(String group, String responseId, String subResponseId, CommentResultCallback<Boolean> callback) {
        JSONObject params = ServerRequest.createParams();
        put(params, "group", group);
        put(params, "response_id", responseId);
        put(params, "sub_response_id", subResponseId);
        postAction("/v1/comment/response/report", params, callback);
    }
}
