/*
 * Creates a favorite folder by name. It reuses a local folder with the same name when one exists;
 * otherwise it asks the server to create the folder while a progress dialog is shown. The server's
 * returned folder is saved to the local favorite database, and its id is passed back through
 * CreateCallback. The callback's flags tell the caller whether the folder already existed locally,
 * was created, or the request failed.
 */
package com.obvito.pics.favorite;

import android.app.Activity;
import android.app.ProgressDialog;

import app.pic.sync.ServerRequest;

import ads.ui.AdViewHelper;

import com.bstoneinfo.pics.R;
import com.obvito.lib.account.ESAccountManager;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.common.connection.ESConnection;
import com.obvito.lib.common.connection.ESJsonConnection;
import com.obvito.lib.common.connection.ESServerConnection;
import com.obvito.pics.data.LocalFolder;

import org.json.JSONException;
import org.json.JSONObject;

public class FolderCreator {
    public static void createFolder(final Activity act, String folderName, final CreateCallback callback, String source) {
        ESEventAnalyses.event("FavoriteFolder", "CreateFolderCore", "From"+source);
        final FavoriteDatabase favoriteDatabase = new FavoriteDatabase();
        String folderId = favoriteDatabase.getFolderIdByName(folderName);
        // A local folder with the same name ends the call early: the callback gets existed=true
        // and the id, and no dialog or request is made.
        if (folderId != null && callback != null) {
            ESEventAnalyses.event("FolderCreateSucc", "IsExist", "YES");
            callback.onResult(true, false, folderId);
            return;
        }
        JSONObject data = ServerRequest.createParams();
        try {
            data.put("parent_id", ESAccountManager.sharedInstance.getAccountId());
            data.put("folder_name", folderName);
            data.put("is_private", false);
        } catch (JSONException e) {
        }
        final ProgressDialog dialog = AdViewHelper.showProgressDialog(act, act.getString(R.string.creating));
        ESEventAnalyses.event("FavoriteFolder", "CreateFolderCore", "Request");
        new ESServerConnection(ServerRequest.getServerApi("pics.folder")+"/folder/create", ESConnection.HttpMethod.POST, data, new ESJsonConnection.JsonConnectionListener() {
            @Override
            public void onConnectionSuccess(JSONObject jsonObject) {
                // A duplicate reply is only logged. The callback still reports realCreate=true
                // with the id of the folder the server returned, after that folder is saved
                // locally.
                boolean duplicate = jsonObject.optBoolean("duplicate");
                ESEventAnalyses.event("FolderCreateSucc", "IsExist", duplicate?"YES":"NO");
                JSONObject json = jsonObject.optJSONObject("folder");
                LocalFolder newFolder = favoriteDatabase.saveFolder(json);
                AdViewHelper.dismissDialogSafely(act, dialog);
                if (callback != null) callback.onResult(false, true, newFolder.getFolderId());
            }

            @Override
            public void onConnectionFailed(int statusCode, boolean needCheckNetwork, Exception e) {
                ESEventAnalyses.event("FavoriteFolder", "CreateFolderCore", "Fail");
                AdViewHelper.dismissDialogSafely(act, dialog);
                // A failure yields (false, false, null), which callers treat as "not created".
                if (callback != null) callback.onResult(false, false, null);
            }
        }).start();
    }

    /**
     * Outcomes: (true, false, id) for an existing local folder, (false, true, id) after a server
     * reply, and (false, false, null) on failure.
     */
    public interface CreateCallback {
        void onResult(boolean existed, boolean realCreate, String folderId);
    }
}
