/*
 * Wraps picture and folder server endpoints: each method builds a parameter object from
 * ServerRequest, sends it to a path under the default server API and turns the JSON reply into a
 * data object with Gson. Methods marked @WorkerThread run the request synchronously and return
 * null on failure, while the others start it asynchronously and hand the parsed result, or null,
 * to an optional ResultCallback. Folder thumb-ups share one connection pool in which connections
 * are tagged by folder id. Invalid-picture reports are kept from repeating by two static key
 * lists.
 */
package com.obvito.pics.data;

import androidx.annotation.WorkerThread;

import app.pic.sync.ServerRequest;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.common.connection.ESConnection;
import com.obvito.lib.common.connection.ESConnectionPool;
import com.obvito.lib.common.connection.ESJsonConnection;
import com.obvito.lib.common.connection.ESServerConnection;
import com.obvito.lib.connection.ESApiConnection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PictureApi {
    /**
     * Shared by every thumbupFolder call; tagging each connection with its folder id is what lets
     * removeConnections find an earlier request for that folder.
     */
    private static final ESConnectionPool connectionPool = new ESConnectionPool(1);

    /**
     * Has no fields, so a successful parse yields an empty instance whose only meaning is that the
     * request succeeded.
     */
    public static class ThumbupResult
    {

    }

    /**
     * Sends the isThumbup flag for a folder; callback receives a ThumbupResult on success and null
     * when the connection or the parse fails.
     */
    public static void thumbupFolder(String folderId, boolean isThumbup, final ResultCallback<PictureApi.ThumbupResult> callback) {
        String api = ServerRequest.defaultServerApi() + "/folder/thumbup";
        JSONObject params = ServerRequest.createParams();

        // A JSONException from put is ignored here and in every method below, so the request still
        // goes out with whatever parameters were set.
        try {
            params.put("folder_id", folderId);
            params.put("is_thumbup", isThumbup);
        } catch (JSONException e) {
        }

        ESConnection connection = new ESServerConnection(api, ESConnection.HttpMethod.POST, params, new ESJsonConnection.JsonConnectionListener() {
            @Override
            public void onConnectionFailed(int code, boolean needCheckNetwork, Exception error) {
                if(callback != null) {
                    callback.onResult(null);
                }

            }

            @Override
            public void onConnectionSuccess(JSONObject json) {
                PictureApi.ThumbupResult result = null;

                try {
                    Gson parser = new Gson();
                    // A parse error is swallowed so that the callback still runs, with null.
                    result = parser.fromJson(json.toString(), (new TypeToken<PictureApi.ThumbupResult>() {
                    }).getType());
                } catch (Exception error) {
                }

                if(callback != null) {
                    callback.onResult(result);
                }

            }
        });
        // A newer request for the same folder replaces any pending one
        connectionPool.removeConnections(folderId);
        // The tag must be set before the connection enters the pool, or the next call for this
        // folder could not remove it.
        connection.setConnectionTag(folderId);
        connectionPool.addConnection(connection);
    }

    /**
     * Blocks until the server answers, so it must run off the main thread; returns the parsed
     * folder list for this picture key and cursor, or null when startSync reports failure or
     * parsing throws.
     */
    @WorkerThread
    public static PictureData.FavoriteFolderList loadFavoriteFolders(String picKey, long cursor) {
        String api = ServerRequest.defaultServerApi() + "/picture/favorite/folders";
        JSONObject params = ServerRequest.createParams();

        try {
            params.put("pic_key", picKey);
            params.put("cursor", cursor);
        } catch (JSONException e) {
        }

        ESApiConnection connection = new ESApiConnection(api, params);
        if(connection.startSync()) {
            try {
                Gson parser = new Gson();
                PictureData.FavoriteFolderList result = parser.fromJson(connection.getData().toString(), (new TypeToken<PictureData.FavoriteFolderList>() {
                }).getType());
                return result;
            } catch (Throwable error) {
                ESEventAnalyses.reportError(error);
            }
        }

        return null;
    }

    /**
     * Same blocking pattern as loadFavoriteFolders, but for the users endpoint: null on request
     * failure or parse error.
     */
    @WorkerThread
    public static PictureData.UserList loadFavoriteUsers(String picKey, long cursor) {
        String api = ServerRequest.defaultServerApi() + "/picture/favorite/users";
        JSONObject params = ServerRequest.createParams();

        try {
            params.put("pic_key", picKey);
            params.put("cursor", cursor);
        } catch (JSONException e) {
        }

        ESApiConnection connection = new ESApiConnection(api, params);
        if(connection.startSync()) {
            try {
                Gson parser = new Gson();
                PictureData.UserList result = parser.fromJson(connection.getData().toString(), (new TypeToken<PictureData.UserList>() {
                }).getType());
                return result;
            } catch (Throwable error) {
                ESEventAnalyses.reportError(error);
            }
        }

        return null;
    }

    /**
     * Fetches briefs for several pictures in one request and returns the running connection to the
     * caller; it also logs a Request event now and a Success or Failure event when the request
     * finishes.
     */
    public static ESApiConnection loadPictureBriefs(List<String> picKeys, int usersCount, int foldersCount, final ResultCallback<PictureData.PicturesBriefList> callback) {
        String api = ServerRequest.defaultServerApi() + "/picture/briefs";
        JSONObject params = ServerRequest.createParams();

        try {
            JSONArray keyArray = new JSONArray();
            // Keys go into the JSON array in list order; an empty list sends an empty array.
            Iterator iterator = picKeys.iterator();

            while(iterator.hasNext()) {
                String picKey = (String)iterator.next();
                keyArray.put(picKey);
            }

            params.put("pic_keys", keyArray);
            params.put("users_count", usersCount);
            params.put("folders_count", foldersCount);
        } catch (JSONException e) {
        }

        ESEventAnalyses.event("PictureBriefsAPI", "action", "Request");
        // Captured before the connection is created, so the logged duration runs from here until
        // the finished listener runs.
        final long startTime = System.currentTimeMillis();
        final ESApiConnection connection = new ESApiConnection(api, params);
        connection.setFinishedListenerOnCallerThread(success -> {
            PictureData.PicturesBriefList result;
            if(success) {
                try {
                    Gson parser = new Gson();
                    result = parser.fromJson(connection.getData().toString(), (new TypeToken<PictureData.PicturesBriefList>() {
                    }).getType());
                } catch (Throwable error) {
                    ESEventAnalyses.reportError(error);
                    result = null;
                }
            } else {
                result = null;
            }

            // Only a parsed non-null result counts as success; a reply that Gson parses to null is
            // logged as Failure.
            if(result != null) {
                long duration = System.currentTimeMillis() - startTime;
                long seconds = duration / 1000L;
                HashMap eventParams = new HashMap();
                eventParams.put("action", "Success");
                // Durations are bucketed: exact up to 15s, 5s steps below 60s, then ">60s"
                String secondsText;
                // For example, 7 s gives "7s", 37 s gives 37 / 5 * 5 = "35s", 60 s or more gives
                // ">60s", and a negative value, seen when the wall clock moves backwards, gives
                // "<0".
                if(seconds < 0L) {
                    secondsText = "<0";
                } else if(seconds <= 15L) {
                    secondsText = seconds + "s";
                } else if(seconds >= 60L) {
                    secondsText = ">60s";
                } else {
                    secondsText = seconds / 5L * 5L + "s";
                }

                eventParams.put("seconds", secondsText);
                // Sub-two-second requests also get a 100 ms bucket, for example 1,375 ms becomes
                // "1300ms".
                if(duration >= 0L && duration < 2000L) {
                    eventParams.put("millis", duration / 100L * 100L + "ms");
                }

                ESEventAnalyses.event("PictureBriefsAPI", eventParams);
            } else {
                ESEventAnalyses.event("PictureBriefsAPI", "action", "Failure");
            }

            // Transport failures and parse failures both arrive as null, so the caller cannot tell
            // them apart.
            if(callback != null) {
                callback.onResult(result);
            }

        });
        connection.startAsync();
        return connection;
    }

    /**
     * Asynchronous like loadPictureBriefs and with the same null-on-failure rule, but it logs no
     * timing events.
     */
    public static void loadSearchwordFoldersBrief(String searchWord, int count, final ResultCallback<PictureData.SearchwordRelatedFoldersBrief> callback) {
        String api = ServerRequest.defaultServerApi() + "/folder/searchword/brief";
        JSONObject params = ServerRequest.createParams();

        try {
            params.put("search_word", searchWord);
            params.put("count", count);
        } catch (JSONException e) {
        }

        final ESApiConnection connection = new ESApiConnection(api, params);
        connection.setFinishedListenerOnCallerThread(success -> {
            PictureData.SearchwordRelatedFoldersBrief result;
            if(success) {
                try {
                    Gson parser = new Gson();
                    result = parser.fromJson(connection.getData().toString(), (new TypeToken<PictureData.SearchwordRelatedFoldersBrief>() {
                    }).getType());
                } catch (Throwable error) {
                    ESEventAnalyses.reportError(error);
                    result = null;
                }
            } else {
                result = null;
            }

            if(callback != null) {
                callback.onResult(result);
            }

        });
        connection.startAsync();
    }

    /**
     * Blocking search for folders matching searchWord at the given cursor; result stays null when
     * startSync fails or parsing throws.
     */
    @WorkerThread
    public static PictureData.SearchwordRelatedFolders loadSearchwordFolders(String searchWord, long cursor) {
        String api = ServerRequest.defaultServerApi() + "/folder/searchword";
        JSONObject params = ServerRequest.createParams();

        try {
            params.put("search_word", searchWord);
            params.put("cursor", cursor);
        } catch (JSONException e) {
        }

        PictureData.SearchwordRelatedFolders result = null;
        ESApiConnection connection = new ESApiConnection(api, params);
        if(connection.startSync()) {
            try {
                result = (new Gson()).fromJson(connection.getData().toString(), (new TypeToken<PictureData.SearchwordRelatedFolders>() {
                }).getType());
            } catch (Throwable error) {
                ESEventAnalyses.reportError(error);
            }
        }
        return result;
    }

    /**
     * Asynchronously fetches the folders that the query/others endpoint returns for folderId and
     * parses them as a favorite folder list, delivering null on any failure.
     */
    public static void loadOtherFolders(String folderId, final ResultCallback<PictureData.FavoriteFolderList> callback) {
        String api = ServerRequest.defaultServerApi() + "/folder/query/others";
        JSONObject params = ServerRequest.createParams();

        try {
            params.put("folder_id", folderId);
        } catch (JSONException e) {
        }

        final ESApiConnection connection = new ESApiConnection(api, params);
        connection.setFinishedListenerOnCallerThread(success -> {
            PictureData.FavoriteFolderList result;
            if(success) {
                try {
                    Gson parser = new Gson();
                    result = parser.fromJson(connection.getData().toString(), (new TypeToken<PictureData.FavoriteFolderList>() {
                    }).getType());
                } catch (Throwable error) {
                    ESEventAnalyses.reportError(error);
                    result = null;
                }
            } else {
                result = null;
            }

            if(callback != null) {
                callback.onResult(result);
            }

        });
        connection.startAsync();
    }

    /**
     * Static lists that live as long as the process; contains is a linear scan, and each distinct
     * key stays in its list after a successful report.
     */
    private static List<String> invalidStandardKeys = new ArrayList<>();
    private static List<String> invalidThumbnailKeys = new ArrayList<>();

    // type 1: thumbnail, type 2: standard; each key is reported once unless the request fails
    private static void reportInvalidPicture(String picKey, int type) {
        // The key is recorded before the request is sent, so repeat calls while it is in flight
        // are dropped; any type other than 1 or 2 returns without sending.
        switch (type) {
            case 1:
                if (invalidThumbnailKeys.contains(picKey))
                    return;
                invalidThumbnailKeys.add(picKey);
                break;
            case 2:
                if (invalidStandardKeys.contains(picKey))
                    return;
                invalidStandardKeys.add(picKey);
                break;
            default:
                return;
        }

        String api = ServerRequest.defaultServerApi() + "/picture/invalid/";
        // Only types 1 and 2 get this far, so the else branch is always the standard endpoint.
        if (type == 1) {
            api += "thumbnail";
        } else {
            api += "standard";
        }

        JSONObject params = ServerRequest.createParams();
        try {
            params.put("pic_key", picKey);
        } catch (JSONException e) { }

        com.obvito.lib.connection.ESConnection connection = new ESApiConnection(api, params);
        connection.setFinishedListenerOnCallerThread(finished -> {
            // Removing the key after a failed request lets a later call send the report again.
            if (!finished) {
                if (type == 1) {
                    invalidThumbnailKeys.remove(picKey);
                } else {
                    invalidStandardKeys.remove(picKey);
                }
            }
        });
        connection.startAsync();
    }

    public static void reportInvalidStandard(String picKey) {
        reportInvalidPicture(picKey, 2);
    }

    public static void reportInvalidThumbnail(String picKey) {
        reportInvalidPicture(picKey, 1);
    }
}
