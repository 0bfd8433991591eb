/*
 * Opens the game center screen by attaching a GameCenterFrame, then initializes
 * GameCenterManager's shared instance and starts preloading the game list.
 */
package com.obvito.pics.game;

import android.os.Bundle;

import com.obvito.lib.ui.activity.ESFrameActivity;

public class GameCenterActivity extends ESFrameActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		attachFrame(new GameCenterFrame(this, true));

		GameCenterManager.instance.init();
		GameListLoader.preload();
	}

}
