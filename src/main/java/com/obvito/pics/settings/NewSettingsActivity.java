package com.obvito.pics.settings;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.bstoneinfo.pics.R;
import com.obvito.lib.activity.ESPanelActivity;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.panel.ESCaptionPanel;
import com.obvito.pics.profile.BadgeManager;

/**
 * Settings screen showing the profile menu (BadgeManager) under a caption; the open event is
 * logged on every onCreate, recreation included.
 */
public class NewSettingsActivity extends ESPanelActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ESCaptionPanel panel = new ESCaptionPanel(new BadgeManager(this));
        panel.setCaption(R.string.settings);
        setMainPanel(panel);
        ESEventAnalyses.event("New_Settings_Open");
    }
}
