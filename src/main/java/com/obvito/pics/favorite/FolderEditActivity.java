/*
 * Shows a folder editing screen: it reads the "folder_id" extra and adds a FolderEditFrame for it
 * under a plain ESFrame attached as the main frame.
 */
package com.obvito.pics.favorite;

import android.os.Bundle;

import com.obvito.lib.ui.activity.ESFrameActivity;
import com.obvito.lib.ui.frame.ESFrame;

public class FolderEditActivity extends ESFrameActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ESFrame mainFrame = new ESFrame(this);
        attachFrame(mainFrame);

        String folderID = getIntent().getStringExtra("folder_id");
        FolderEditFrame editFrame = new FolderEditFrame(this, folderID);
        mainFrame.addChild(editFrame);
    }
}
