/*
 * Activity whose whole content is a SearchFrame, attached at creation.
 */
package com.obvito.pics.search;

import android.os.Bundle;

import com.obvito.lib.ui.activity.ESFrameActivity;

public class SearchActivity extends ESFrameActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        attachFrame(new SearchFrame(this));
    }
}
