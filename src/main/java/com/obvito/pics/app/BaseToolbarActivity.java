/*
 * Abstract base activity that answers the ESActivity layout hooks with the shared toolbar layout,
 * finds the toolbar and main view by id, and gives the dark back arrow as the back icon.
 */
package com.obvito.pics.app;

import androidx.appcompat.widget.Toolbar;
import android.view.ViewGroup;

import com.bstoneinfo.pics.R;
import com.obvito.lib.ui.activity.ESActivity;

public abstract class BaseToolbarActivity extends ESActivity {

    @Override
    protected ViewGroup getMainView() {
        // findViewById returns null when the id is absent, so any subclass layout from getLayoutId
        // must keep the mainview and toolbar ids.
        return (ViewGroup) findViewById(R.id.mainview);
    }

    @Override
    public Toolbar getToolbar() {
        return (Toolbar) findViewById(R.id.toolbar);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.toolbar_activity;
    }

    @Override
    protected int getBackIconId() {
        return R.drawable.vector_toolbar_back_dark;
    }
}
