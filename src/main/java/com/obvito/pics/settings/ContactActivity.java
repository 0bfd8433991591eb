/*
 * Shows a contact screen with a back button and a caption, and fills the contact text from the
 * config key app.contact.setting. SettingsActivity only adds a row leading here when that key is
 * non-empty.
 */
package com.obvito.pics.settings;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bstoneinfo.pics.R;
import com.obvito.lib.activity.ESActivity;
import com.obvito.lib.app.ESConfig;

public class ContactActivity extends ESActivity {
    private void onBackClicked(final View v) {
        finish();
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.contact);
        this.setOnClickListener(R.id.back, v -> ContactActivity.this.onBackClicked(v));
        final TextView captionView = this.findViewById(R.id.tv_caption);
        captionView.setText(R.string.contact_title);
        TextView tvContact = this.findViewById(R.id.tv_contact);
        // If the config value is null or empty, the view is left with whatever the layout gives
        // it, because nothing else here sets it.
        tvContact.setText(ESConfig.getString("app.contact.setting"));
    }
}
