/*
 * Activity base that inflates a toolbar into a caption bar above a content view, with a title, a
 * back button that finishes the activity, and right-side buttons or a popup menu. The bar can be
 * shown or hidden, animated by sliding it up by the toolbar height plus getExtraHeight, and
 * subclasses hear of it through onCaptionShown and onCaptionHidden. With auto-hide on, subclasses
 * pass scroll deltas to onContentScrolled, which hides the bar after enough positive scrolling and
 * shows it after a little negative scrolling; captionShown and scrollOffset carry that state
 * between calls. onCreate must run before any caption or button method, since they use the views
 * it finds.
 */
package com.obvito.pics.main;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.bstoneinfo.pics.R;
import com.obvito.lib.ui.activity.ESFrameActivity;
import com.obvito.lib.utils.ESUtils;
import com.obvito.lib.utils.StatusBarUtils;

public class CaptionToolbarActivity extends ESFrameActivity {

	protected ViewGroup getRootView() {
		return (ViewGroup) findViewById(R.id.es_rootview);
	}

	protected int getToolbarHeight() {
		return getResources().getDimensionPixelSize(com.obvito.lib.R.dimen.toolbar_height);
	}

	private TextView captionView;
	private LinearLayout rightLayout;
	private ViewGroup toolbarView;
	/**
	 * Only read by onContentScrolled; when false, scroll deltas are ignored.
	 */
	private boolean autoHide = false;
	/**
	 * Starts true because the bar is visible after onCreate; showCaption and hideCaption check it
	 * to skip repeated calls.
	 */
	private boolean captionShown = true;
	/**
	 * Scroll distance gathered in the current direction since the last show or hide; reset to 0 on
	 * each switch.
	 */
	private int scrollOffset = 0;

	/**
	 * Also moves the content: with auto-hide the content gets a 0 top margin and sits under the
	 * bar, without it the content starts one toolbar height down.
	 */
	public void setAutoHide(boolean hide) {
		autoHide = hide;
		setContentTopMargin(hide);
	}

	public void applyStatusBarPadding() {
		toolbarView.setPadding(0, StatusBarUtils.getStatusBarHeight(this), 0, 0);
	}

	public void setCaption(String title) {
		captionView.setText(title);
	}

	/**
	 * true gives a top margin of 0, false gives the toolbar height in pixels.
	 */
	public void setContentTopMargin(boolean first) {
		ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) getContentView().getLayoutParams();
		int margin = first ? 0 : getToolbarHeight();
		marginLayoutParams.topMargin = margin;
		getContentView().setLayoutParams(marginLayoutParams);
	}

	public void setCaption(int stringId) {
		captionView.setText(stringId);
	}

	/**
	 * Does nothing if already shown. With anim the bar is made visible and translationY moves, from
	 * one bar height plus extra above back to 0; without it the bar is made visible and put back. onCaptionShown fires in both
	 * cases, right after the animation starts.
	 */
	public void showCaption(boolean anim) {
		if(captionShown) {
			return;
		}
		captionShown = true;
		if(anim) {
			getCaptionBar().setVisibility(View.VISIBLE);
			ObjectAnimator.ofFloat(getCaptionBar(), View.TRANSLATION_Y, -getToolbarHeight() - getExtraHeight(), 0).setDuration(getAnimDuration()).start();
		}else {
			getCaptionBar().setVisibility(View.VISIBLE);
			getCaptionBar().setTranslationY(0);
		}
		onCaptionShown();
	}

	protected void onCaptionShown() {}

	/**
	 * With anim the bar only slides up and stays VISIBLE, without it the bar becomes GONE; an
	 * unanimated showCaption resets translationY to 0, so it also undoes an earlier animated hide.
	 */
	public void hideCaption(boolean anim) {
		if(!captionShown) {
			return;
		}
		captionShown = false;
		if(anim) {
			ObjectAnimator.ofFloat(getCaptionBar(), View.TRANSLATION_Y, 0, -getToolbarHeight() - getExtraHeight()).setDuration(getAnimDuration()).start();
		}else {
			getCaptionBar().setVisibility(View.GONE);
		}
		onCaptionHidden();
	}

	protected void onCaptionHidden() {}

	/**
	 * Added to the toolbar height for the slide distance and for the auto-hide threshold.
	 */
	protected int getExtraHeight() {return 0;}

	/**
	 * Duration in milliseconds used by both caption animations.
	 */
	protected int getAnimDuration() {return 300;}

	@Override
	protected int getLayoutId() {
		return R.layout.caption_toolbar_acivity;
	}

	protected int getCaptionLayoutId() {
		return R.layout.caption_toolbar;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// With a parent given, inflate attaches the layout to the caption bar and returns that
		// bar, so toolbarView is the caption bar and later lookups search inside it.
		toolbarView = (ViewGroup) LayoutInflater.from(this).inflate(getCaptionLayoutId(), getCaptionBar());
		captionView = (TextView) toolbarView.findViewById(com.obvito.lib.R.id.tv_caption);
		rightLayout = (LinearLayout) toolbarView.findViewById(com.obvito.lib.R.id.toolbar_right_layout);
		setOnClickListener(toolbarView.findViewById(com.obvito.lib.R.id.back), new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	protected ViewGroup getCaptionBar() {
		return (ViewGroup) findViewById(R.id.captionbar);
	}

	@Override
	protected ViewGroup getContentView() {
		return (ViewGroup) findViewById(R.id.mainview);
	}

	/**
	 * Inflated without a parent, so the button's root takes rightLayout's default layout params;
	 * each call appends after any earlier buttons.
	 */
	public ImageView addRightButton(int iconId, View.OnClickListener clickListener) {
		View rootView = LayoutInflater.from(this).inflate(R.layout.caption_toolbar_rightbutton, null);
		rightLayout.addView(rootView);
		AppCompatImageView buttonView = (AppCompatImageView) findView(rootView, com.obvito.lib.R.id.iv_button);
		buttonView.setImageResource(iconId);
		setOnClickListener(buttonView, clickListener);
		return buttonView;
	}

	/**
	 * A fresh PopupMenu is built on each click: the menu resource is inflated, then
	 * callback.onCreateMenu may change it before it shows, and item clicks return the callback's
	 * result.
	 */
	public ImageView addMenuButton(int menuResId, MenuCallback callback) {
		return addRightButton(com.obvito.lib.R.drawable.ic_menu, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				PopupMenu popupMenu = new PopupMenu(getContext(), v);
				popupMenu.getMenuInflater().inflate(menuResId, popupMenu.getMenu());
				callback.onCreateMenu(popupMenu.getMenu());
				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

					@Override
					public boolean onMenuItemClick(MenuItem item) {
						return callback.onMenuItemSelected(item);
					}
				});
				popupMenu.show();
			}
		});
	}

	/**
	 * Replaces whatever child sits at index 1 of linearLayout with titleView, sized with width 0,
	 * wrap_content height (-2) and weight 1 so it fills the free width, with 16dp on each side.
	 */
	public void setCustomTitleView(View titleView) {
		LinearLayout layoutView = (LinearLayout) findView(R.id.linearLayout);
		layoutView.removeViewAt(1);
		android.widget.LinearLayout.LayoutParams layoutParams = new android.widget.LinearLayout.LayoutParams(0, -2, 1);
		layoutParams.leftMargin = layoutParams.rightMargin = ESUtils.dip2px(16);
		layoutView.addView(titleView, 1, layoutParams);
	}

	/**
	 * Each call first checks the offset gathered so far and only then adds dy, so the switch
	 * happens on the call after the threshold is crossed.
	 */
	protected void onContentScrolled(int dy) {
		if(!autoHide) {
			return;
		}
		// Example: with a 150 px bar, no extra height and 8dp as 24 px, positive deltas while
		// shown must pass 174 px to hide; while hidden, negative deltas below -24 px show it
		// again.
		if(scrollOffset > getToolbarHeight() + getExtraHeight() + ESUtils.dip2px(8) && captionShown) {
			hideCaption(true);
			scrollOffset = 0;
		}else if(scrollOffset < -ESUtils.dip2px(8) && !captionShown) {
			showCaption(true);
			scrollOffset = 0;
		}
		// Only movement toward the next switch is added; a delta the other way leaves the offset
		// as it is.
		if(captionShown && dy > 0 || !captionShown && dy < 0) {
			scrollOffset += dy;
		}
	}

	/**
	 * Inner class, so each callback instance belongs to an instance of this activity.
	 */
	public abstract class MenuCallback {

		protected abstract boolean onMenuItemSelected(MenuItem item);

		protected void onCreateMenu(Menu menu) {}
	}
}
