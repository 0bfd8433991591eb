/*
 * Screen for naming and creating a favorite folder, optionally showing the picture being filed as
 * a cover. Its behaviour depends on the "source" extra (0 Choose, 1 Move, 2 List, other values
 * Other): that code picks the analytics label and decides which FolderCreator results count as
 * success. On success it either moves the favorite into the folder, returns the new folder id, or
 * just sets RESULT_OK before finishing.
 */
package com.obvito.pics.favorite;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;

import ads.ui.ImageLoader;

import com.bstoneinfo.pics.R;
import com.obvito.lib.activity.ESActivity;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.view.ESImageView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FolderCreateActivity extends ESActivity {

    /**
     * Assigned at the end of onCreate; only the create callback uses it, after onCreate has
     * finished.
     */
    private FavoriteDatabase folderRepository;
    private String searchWord;
    private String favoriteKey;
    private EditText nameInput;
    private TextView createButton;
    /**
     * Caller's flow code from the "source" extra, 0 when it is absent.
     */
    private int source;

    private InputFilter emojiFilter = new InputFilter() {
        Pattern emoji = Pattern.compile("[\ud83c\udc00-\ud83c\udfff]|"
                        + "[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]",
                Pattern.UNICODE_CASE | Pattern.CASE_INSENSITIVE);

        // Returning "" drops the inserted text and null keeps it unchanged. Input is dropped when
        // any character in it matches the pattern, or when it is exactly one space or one newline.
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            Matcher emojiMatcher = emoji.matcher(source);
            if (emojiMatcher.find() || source.equals(" ") || source.equals("\n")) {
                return "";
            }
            return null;
        }
    };

    /**
     * Maps the source code to the label sent to analytics and to FolderCreator.
     */
    private String sourceLabel() {
        if (source == 0) {
            return "Choose";
        } else if (source == 1) {
            return "Move";
        } else if (source == 2) {
            return "List";
        }
        return "Other";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.folder_create_activity);
        Intent intent = getIntent();
        favoriteKey = intent.getStringExtra("favorite_key");
        searchWord = intent.getStringExtra("search_word");
        String thumbURL = intent.getStringExtra("thumb_url");
        String url = intent.getStringExtra("url");
        source = intent.getIntExtra("source", 0);

        ((TextView) findViewById(R.id.tv_caption)).setText(R.string.folder_create_title);
        ((AppCompatImageView) findViewById(R.id.back)).setImageResource(com.obvito.lib.R.drawable.ic_close);
        ESImageView coverView = findViewById(R.id.iv_thumb);
        // The cover is loaded when at least one of the two URLs is present; with neither it is
        // hidden.
        if (thumbURL != null || url != null) {
            new ImageLoader(coverView, thumbURL, url).load();
        } else {
            coverView.setVisibility(View.GONE);
        }
        nameInput = findViewById(R.id.et_name);

        // The hint shows the search word when there is one, matching the fallback name used on
        // create.
        if (TextUtils.isEmpty(searchWord)) {
            nameInput.setHint(R.string.folder_create_hint);
        } else {
            nameInput.setHint(searchWord);
        }
        nameInput.setFilters(new InputFilter[]{emojiFilter});
        createButton = findViewById(R.id.btn_create);
        setOnClickListener(R.id.back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateCreateButton();
            }
        });
        setOnClickListener(R.id.btn_create, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank name falls back to searchWord. updateCreateButton enables the button
                // only when the trimmed input or searchWord is non-empty.
                String folderName = nameInput.getText().toString();
                if (folderName.trim().isEmpty()) {
                    folderName = searchWord;
                }
                // Final copy of the chosen name for the callback; it may hold searchWord rather
                // than typed text.
                String enteredName = folderName;
                FolderCreator.createFolder(FolderCreateActivity.this, folderName, new FolderCreator.CreateCallback() {
                    @Override
                    public void onResult(boolean existFolder, boolean createFolder, String folderID) {
                        // Choose flow: an existing folder of that name is as good as a new one,
                        // and the favorite is moved into it.
                        if (source == 0) {
                            if (existFolder || createFolder) {
                                folderRepository.moveFavoriteToFolder(favoriteKey, folderID);
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                Toast.makeText(FolderCreateActivity.this, getResources().getString(R.string.folder_create_failed), Toast.LENGTH_SHORT).show();
                            }
                        } else if (source == 1) {
                            // Move flow: only a freshly created folder counts; its id goes back to
                            // the caller in the result intent.
                            if (!existFolder && createFolder) {
                                Intent data = new Intent();
                                data.putExtra("folderID", folderID);
                                setResult(RESULT_OK, data);
                                finish();
                            } else {
                                Toast.makeText(FolderCreateActivity.this, getResources().getString(R.string.folder_create_failed), Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // Other flows: an existing name is reported with the name used, and
                            // only a new folder finishes with RESULT_OK.
                            if (existFolder) {
                                Toast.makeText(FolderCreateActivity.this, getResources().getString(R.string.folder_create_exist, enteredName), Toast.LENGTH_SHORT).show();
                            } else if (createFolder) {
                                setResult(RESULT_OK);
                                finish();
                            } else {
                                Toast.makeText(FolderCreateActivity.this, getResources().getString(R.string.folder_create_failed), Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }, sourceLabel());
            }
        });
        // Sets the initial button state for the still empty input.
        updateCreateButton();
        folderRepository = new FavoriteDatabase();
        ESEventAnalyses.event("FolderCreateClick", "From", sourceLabel());
    }

    /**
     * Enabled uses the button selector colour; disabled uses the third-level text colour.
     */
    private void updateCreateButton() {
        boolean enabled = !nameInput.getText().toString().trim().isEmpty() || !TextUtils.isEmpty(searchWord);
        createButton.setEnabled(enabled);
        if (enabled) {
            createButton.setTextColor(getResources().getColor(com.obvito.lib.R.color.primary_text_button_selector));
        } else {
            createButton.setTextColor(getResources().getColor(com.obvito.lib.R.color.design_third_text));
        }
    }
}
