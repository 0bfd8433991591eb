/*
 * Edits one stored folder: renaming it, switching it between private and public, or deleting it.
 * The folder is read from the local favorite database when the frame is built, and onLoad wires up
 * the toolbar, name field, privacy switch and delete row. Saving sends the new name and privacy to
 * the server only when something changed, stores the returned folder locally and finishes the
 * activity. Deleting asks for confirmation, then removes the folder on the server and, if that
 * succeeds, locally. The done button stays disabled while the trimmed name is empty.
 */
package com.obvito.pics.favorite;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.SwitchCompat;

import app.pic.sync.ServerRequest;

import ads.ui.AdViewHelper;
import ads.ui.ConfirmFrame;

import com.bstoneinfo.pics.R;
import com.obvito.lib.account.ESAccountManager;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.common.connection.ESConnection;
import com.obvito.lib.common.connection.ESJsonConnection;
import com.obvito.lib.common.connection.ESServerConnection;
import com.obvito.lib.ui.frame.ESFrame;
import com.obvito.lib.utils.ESUtils;
import com.obvito.pics.data.LocalFolder;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class FolderEditFrame extends ESFrame {
    private SwitchCompat privateSwitch;
    private boolean isPrivate = false;
    private String folderName = "";
    private EditText nameInput;
    private AppCompatImageView doneButton;
    private LocalFolder folder;

    public FolderEditFrame(Context context, String folderId) {
        super(context, R.layout.folder_edit_frame);
        // folderDao is declared further down but is already set here, because field initializers
        // run after super returns and before the rest of the constructor body. onLoad checks the
        // result for null before filling the name field.
        folder = folderDao.getFolder(folderId);
    }

    /**
     * Enables done only when the name has non-whitespace text: "  " disables it and " a " enables
     * it. The icon is tinted with the main or secondary text color to match.
     */
    private void updateDoneButton() {
        String name = nameInput.getText().toString().trim();
        boolean enable = !name.isEmpty();
        doneButton.setEnabled(enable);
        if (enable) {
            doneButton.setColorFilter(getActivity().getResources().getColor(com.obvito.lib.R.color.design_main_color), PorterDuff.Mode.SRC_IN);
        } else {
            doneButton.setColorFilter(getActivity().getResources().getColor(com.obvito.lib.R.color.design_second_text), PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onLoad() {
        super.onLoad();
        ESEventAnalyses.event("FavoriteFolder", "FolderEdit", "Show");
        final TextView titleView = findViewById(R.id.tv_caption);
        titleView.setText(R.string.folder_edit_title);

        final AppCompatImageView cancelButton = findViewById(R.id.back);
        cancelButton.setImageResource(com.obvito.lib.R.drawable.ic_close);
        setOnClickListener(R.id.back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishes the whole host activity rather than just this frame, as saving and
                // deleting do on success.
                getActivity().finish();
            }
        });
        LinearLayout doneLayout = findViewById(R.id.toolbar_right_layout);
        View done = LayoutInflater.from(getActivity()).inflate(R.layout.caption_toolbar_rightbutton, null);
        doneLayout.addView(done, 0);
        doneButton = findViewById(done, R.id.iv_button);
        doneButton.setImageResource(R.drawable.ic_done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name is taken untrimmed here, so "Trips " counts as a change from "Trips"
                // even though the enable check trims.
                folderName = nameInput.getText().toString();
                isPrivate = privateSwitch.isChecked();
                boolean nameSame = TextUtils.equals(folderName, folder.getFolderName());
                boolean privateSame = isPrivate==folder.isPrivate();
                // When nothing changed, no request is sent and the screen just closes.
                if (nameSame && privateSame) {
                    ESEventAnalyses.event("FavoriteFolder", "FolderEdit", "Same");
                    getActivity().finish();
                    return;
                }

                ESEventAnalyses.event("FavoriteFolder", "FolderEdit", "Request");
                JSONObject data = ServerRequest.createParams();
                try {
                    data.put("new_parent_id", ESAccountManager.sharedInstance.getAccountId());
                    data.put("folder_id", folder.getFolderId());
                    data.put("new_folder_name", folderName);
                    data.put("is_private", isPrivate);
                } catch (JSONException e) {
                }
                final ProgressDialog dialog = AdViewHelper.showProgressDialog(getActivity(), getActivity().getString(R.string.editing));
                // Sends the full new state, name and privacy together, even when only one of them
                // changed.
                new ESServerConnection(ServerRequest.getServerApi("pics.folder")+"/folder/update", ESConnection.HttpMethod.POST, data, new ESJsonConnection.JsonConnectionListener() {
                    @Override
                    public void onConnectionFailed(int statusCode, boolean needCheckNetwork, Exception e) {
                        AdViewHelper.dismissDialogSafely(getActivity(), dialog);
                        // A failure whose exception message is exactly "folder name exist" gets
                        // its own toast, and every other failure gets the generic edit-failure
                        // toast. The dialog is closed first in both cases.
                        if (TextUtils.equals(e.getMessage(), "folder name exist")) {
                            ESEventAnalyses.event("FavoriteFolder", "FolderEdit", "NameExist");
                            Toast.makeText(getActivity(), R.string.folder_name_exist, Toast.LENGTH_SHORT).show();
                        } else {
                            ESEventAnalyses.event("FavoriteFolder", "FolderEdit", "Fail");
                            Toast.makeText(getActivity(), R.string.folder_edit_fail, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onConnectionSuccess(JSONObject jsonObject) {
                        ESEventAnalyses.event("FavoriteFolder", "FolderEdit", "Succ");
                        // The server's copy of the folder is saved to the database and stamped
                        // with server time before the screen closes. nameSame and privateSame
                        // still hold the values computed at click time, so rename and privacy
                        // events are logged only for what actually changed.
                        JSONObject json = jsonObject.optJSONObject("folder");
                        LocalFolder newFolder = folderDao.saveFolder(json);
                        folderDao.setFolderUpdateTime(newFolder.getFolderId(), ESServerConnection.getServerTime());
                        AdViewHelper.dismissDialogSafely(getActivity(), dialog);
                        getActivity().finish();
                        if (!nameSame) ESEventAnalyses.event("FolderRename");
                        if (!privateSame) ESEventAnalyses.event(isPrivate?"FolderPrivate":"FolderPublic");
                    }
                }).start();
            }
        });

        nameInput = findViewById(R.id.et_name);
        if (folder != null) {
            isPrivate = folder.isPrivate();
            folderName = folder.getFolderName();
            nameInput.setText(folderName);
            // Places the cursor after the existing name.
            nameInput.setSelection(folderName.length());
        }
        nameInput.requestFocus();
        // setFilters replaces any filters the layout set on the field, so emojiFilter is the only
        // one applied.
        nameInput.setFilters(new InputFilter[]{ emojiFilter });
        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                updateDoneButton();
            }
        });

        privateSwitch = findViewById(R.id.sc_switch);
        privateSwitch.setChecked(isPrivate);
        View deleteButton = findViewById(R.id.rl_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            // Runs only after the user confirms. The folder is removed locally only once the
            // server reports success; if the local delete then fails, a failure toast shows and
            // the screen stays open.
            private void sendDeleteRequest() {
                ESEventAnalyses.event("FavoriteFolder", "FolderDelete", "Request");
                JSONObject data = ServerRequest.createParams();
                try {
                    data.put("folder_id", folder.getFolderId());
                } catch (JSONException e) {
                }
                final ProgressDialog deleteDialog = AdViewHelper.showProgressDialog(getActivity(), getActivity().getString(R.string.deleting));
                new ESServerConnection(ServerRequest.getServerApi("pics.folder")+"/folder/delete", ESConnection.HttpMethod.POST, data, new ESJsonConnection.JsonConnectionListener() {
                    @Override
                    public void onConnectionFailed(int statusCode, boolean needCheckNetwork, Exception e) {
                        AdViewHelper.dismissDialogSafely(getActivity(), deleteDialog);
                        ESEventAnalyses.event("FavoriteFolder", "FolderDelete", "Fail");
                        Toast.makeText(getActivity(), R.string.folder_delete_fail, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onConnectionSuccess(JSONObject jsonObject) {
                        AdViewHelper.dismissDialogSafely(getActivity(), deleteDialog);
                        boolean result = folderDao.deleteFolder(folder.getFolderId());
                        if (result) {
                            ESEventAnalyses.event("FolderDeleteSucc");
                            ESEventAnalyses.event("FavoriteFolder", "FolderDelete", "Succ");
                            Toast.makeText(getActivity(), R.string.folder_delete_succ, Toast.LENGTH_SHORT).show();
                            getActivity().finish();
                        } else {
                            ESEventAnalyses.event("FavoriteFolder", "FolderDelete", "LocalFail");
                            Toast.makeText(getActivity(), R.string.folder_delete_fail, Toast.LENGTH_SHORT).show();
                        }
                    }
                }).start();
            }

            @Override
            public void onClick(View v) {
                ESEventAnalyses.event("FolderDeleteClick");
                // Hides the keyboard and clears focus before the confirmation frame is added on
                // top.
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nameInput.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                nameInput.clearFocus();
                // Dims the status bar to black at alpha 153 of 255 (60%) while the confirmation
                // shows; the confirmation frame's destroy override sets it back to white.
                ESUtils.setStatusBarColor(getActivity(), Color.argb(153, 0, 0, 0));
                ConfirmFrame deleteFrame = new ConfirmFrame(getContext(), getContext().getString(R.string.folder_edit_delete), getContext().getString(R.string.folder_delete_hint), getContext().getString(R.string.button_delete)) {
                    @Override
                    protected void destroy() {
                        ESUtils.setStatusBarColor(getActivity(), Color.WHITE);
                        super.destroy();
                    }
                };
                deleteFrame.setConfirmAction(this::sendDeleteRequest);
                getActivity().getMainPanel().addChild(deleteFrame);
            }
        });
        // The name was set before the watcher was added, so this call sets the initial done state.
        updateDoneButton();
    }

    /**
     * One database helper shared by loading, saving and deleting in this frame.
     */
    private FavoriteDatabase folderDao = new FavoriteDatabase();

    // Rejects emoji, symbol characters, spaces and line breaks in the folder name
    private InputFilter emojiFilter = new InputFilter() {
        Pattern emoji = Pattern.compile("[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]", Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            Matcher emojiMatcher = emoji.matcher(source);
            if (emojiMatcher.find() || source.equals(" ") || source.equals("\n")) {
                return "";
            }
            return null;
        }
    };
}
