/*
 * Shows a guide screen explaining how to grant storage permission in system settings, for saving
 * pictures. onCreate fills the title and two step texts from string resources, replacing "%1" with
 * captions read from config. Each text is passed through toTraditionalIfTaiwanOrHongKong. Back and
 * close log an event and leave, while OK finishes and opens this app's details page in system
 * settings. Events go through logEvent under "SystemPermission" and "SavePic".
 */
package com.obvito.pics.imageslide;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import ads.ui.AdViewHelper;

import com.bstoneinfo.pics.R;
import com.obvito.lib.app.ESConfig;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.ui.activity.ESFrameActivity;

public class PermissionGuideActivity extends ESFrameActivity {

    private void logEvent(String event) {
        ESEventAnalyses.event("SystemPermission", "SavePic", event);
    }

    @Override
    protected boolean handlePanelBack() {
        // Back is logged as a cancel before the base class handles it.
        logEvent("CancelGuide");
        return super.handlePanelBack();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logEvent("ShowGuide");
        setContentView(R.layout.permission_guide_activity);

        TextView titleTextView = findViewById(com.obvito.lib.R.id.tv_title);
        TextView step2TitleTextView = findViewById(R.id.tv_step2_title);
        TextView step2DecTextView = findViewById(R.id.tv_step2_dec);
        // The same config caption fills the title, the step 2 heading and the step 2 detail line.
        String permissionCaption = ESConfig.getString("permission.setting.caption.WRITE_EXTERNAL_STORAGE");
        titleTextView.setText(AdViewHelper.toTraditionalIfTaiwanOrHongKong(
                getString(R.string.permission_guide_title_storage) + "\n"
                        + getString(R.string.permission_guide_title_please)
                        .replace("%1", permissionCaption)));
        step2TitleTextView.setText(AdViewHelper.toTraditionalIfTaiwanOrHongKong(
                getString(R.string.permission_guide_step2_desc)
                        .replace("%1", permissionCaption)));
        step2DecTextView.setText(AdViewHelper.toTraditionalIfTaiwanOrHongKong(permissionCaption));

        TextView step1TitleTextView = findViewById(R.id.tv_step1_title);
        TextView step1DecTextView = findViewById(R.id.tv_step1_dec);
        // The settings entry caption fills the step 1 heading and its detail line.
        String entryCaption = ESConfig.getString("permission.setting.entry");
        step1TitleTextView.setText(AdViewHelper.toTraditionalIfTaiwanOrHongKong(
                getString(R.string.permission_guide_step1_desc)
                        .replace("%1", entryCaption)));
        step1DecTextView.setText(AdViewHelper.toTraditionalIfTaiwanOrHongKong(entryCaption));


        setOnClickListener(com.obvito.lib.R.id.iv_close, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logEvent("CloseGuide");
                finish();
            }
        });

        setOnClickListener(com.obvito.lib.R.id.tv_ok, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This screen closes first, then the system settings page opens.
                finish();
                Intent intent = new Intent()
                        .setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .setData(Uri.fromParts("package", getPackageName(), null));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                logEvent("GoSettings");
            }
        });
    }
}
