/*
 * Builds a tabbed container for child frames: a content area, a thin separator and a 56dp tab bar
 * with one equal-width icon-and-label cell per child frame. Tab bar cell i, child frame i,
 * tabIcons[i] and tabTexts[i] share one index, so both arrays need at least as many entries as
 * there are frames. onLoad builds the views and selects the default tab. select() then swaps the
 * visible frame, drives the lifecycle calls of the old and new frames, notifies the listener and
 * recolours the cells. The default index and the bar colour are read only in onLoad, so their
 * setters take effect only when called before it.
 */
package com.obvito.lib.ui.frame;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.obvito.lib.R;
import com.obvito.lib.panel.ESPanel;
import com.obvito.lib.utils.ESUtils;

import java.util.ArrayList;

@Deprecated
public class ESTabFrame extends ESFrame {
	/**
	 * Resource ids parallel to childFrames; a text id of 0 or less leaves that tab's label empty.
	 */
	private final int[] tabTexts;
	private final int[] tabIcons;
	private final LinearLayout tabContainer;
	private final int normalColor;
	private final int selectedColor;
	/**
	 * -1 means no tab is selected, which is both the starting state and the state after selecting
	 * an out-of-range index.
	 */
	private int selectedIndex = -1;
	private OnSelectListener onSelectListener;
	private int tabbarBackgroundColor;
	/**
	 * Created in the constructor but attached in onLoad; each cell holds the icon at child 0, the
	 * label at child 1 and an optional badge at child 2, which select and setBadge look up by
	 * those positions.
	 */
	final LinearLayout tabbar;
	private int defaultSelectedIndex = 0;
	private int tabTextSize = 12;

	/**
	 * Only the outer container is attached here; the content area, separator, tab bar cells and
	 * frame views are built later in onLoad.
	 */
	public ESTabFrame(Context context, ESFrame[] frames, int[] iconIds, int[] textIds, int normal, int selected) {
		super(context);

		this.tabContainer = new LinearLayout(context);
		this.tabContainer.setOrientation(LinearLayout.VERTICAL);
		this.getRootView().addView(this.tabContainer);
		this.getRootView().setBackgroundColor(Color.WHITE);

		for (ESFrame frame : frames) {
			super.childFrames.add(frame);
		}
		this.tabIcons = iconIds;
		this.tabTexts = textIds;
		this.normalColor = normal;
		this.selectedColor = selected;

		this.tabbarBackgroundColor = Color.WHITE;
		this.tabbar = new LinearLayout(context);
	}

	@Override
	public boolean back() {
		// The parent's handling runs first; otherwise the selected frame decides, and with no
		// selection back is consumed only when the back action is DISABLED.
		if (super.back()) {
			return true;
		}
		ESPanel frame = this.getSelectedFrame();
		if (frame != null) {
			return frame.back();
		}
		else {
			if (this.backActionType == ESPanel.BackActionType.DISABLED) {
				return true;
			}
			else {
				return false;
			}
		}
	}

	@Override
	protected ArrayList<ESPanel> getActiveChildPanels() {
		ArrayList<ESPanel> panels = new ArrayList<ESPanel>();
		ESPanel frame = this.getSelectedFrame();
		if (frame != null) {
			panels.add(frame);
		}
		return panels;
	}

	@SuppressWarnings("unchecked")
	public <E extends ESFrame> E getSelectedFrame() {
		if (this.selectedIndex < 0) {
			return null;
		}
		ESFrame frame = this.childFrames.get(selectedIndex);
		return (E)frame;
	}

	public int getSelectedIndex() {
		return this.selectedIndex;
	}

	public int getTabCount() {
		return this.childFrames.size();
	}

	@Override
	protected void onLoad() {
		super.onLoad();

		// Every child frame's root view is stacked in this one layout, and tabs switch by toggling
		// visibility.
		FrameLayout frameLayout = new FrameLayout(this.getContext());
		// Zero height with weight 1 lets the content take whatever height remains after the
		// separator and the fixed 56dp bar.
		this.tabContainer.addView(frameLayout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

		View seperator = new View(this.getContext());
		seperator.setBackgroundColor(0xffeeeeee);
		this.tabContainer.addView(seperator, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ESUtils.dip2px(0.5f)));

		this.tabContainer.addView(tabbar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ESUtils.dip2px(56)));
		tabbar.setBackgroundColor(this.tabbarBackgroundColor);
		int i = 0;
		for (ESFrame frame : this.childFrames) {

			RelativeLayout child = new RelativeLayout(this.getContext());
			tabbar.addView(child, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1));

			AppCompatImageView iconView = new AppCompatImageView(this.getContext());
			iconView.setImageResource(tabIcons[i]);
			iconView.setColorFilter(this.normalColor);

			TextView textView = new TextView(this.getContext());
			textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, this.tabTextSize);
			textView.setTextColor(this.normalColor);
			if (this.tabTexts[i] > 0) {
				textView.setText(this.tabTexts[i]);
			}

			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			param.addRule(RelativeLayout.CENTER_HORIZONTAL);
			param.topMargin = ESUtils.dip2px(6);
			child.addView(iconView, param);

			param = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			param.addRule(RelativeLayout.CENTER_HORIZONTAL);
			param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			param.bottomMargin = ESUtils.dip2px(7);
			child.addView(textView, param);

			// The tapped cell's index is found by identity among the tab bar children at click
			// time, rather than by capturing the loop counter.
			this.setOnClickListener(child, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					for (int i = 0; i < tabbar.getChildCount(); i++) {
						View vchild = tabbar.getChildAt(i);
						if (vchild == v) {
							select(i);
							break;
						}
					}
				}
			});

			// All frames start hidden so that only the one chosen by select becomes visible.
			frame.getRootView().setVisibility(View.GONE);
			frameLayout.addView(frame.getRootView(), i);
			frame.parentFrame = this;

			i ++;
		}
		// Because selectedIndex starts at -1, an out-of-range default maps to -1 too and select
		// returns false, leaving no tab shown.
		this.select(this.defaultSelectedIndex);
	}

	/**
	 * Out-of-range indexes are normalised to -1, which deselects the current tab; selecting the
	 * current index does nothing and returns false. Example: with three tabs and tab 0 selected,
	 * select(5) becomes -1, hides and stops frame 0, and calls onSelect(-1, 0).
	 */
	public boolean select(int index) {
		if (index < 0 || index >= this.childFrames.size()) {
			index = -1;
		}

		if (this.selectedIndex == index) {
			return false;
		}

		ESFrame oframe = this.selectedIndex < 0 ? null : this.childFrames.get(this.selectedIndex);
		ESFrame selectedFrame = index < 0 ? null : this.childFrames.get(index);

		if (this.selectedIndex >= 0 && this.selectedIndex < this.childFrames.size()) {
			((ImageView)((ViewGroup)tabbar.getChildAt(this.selectedIndex)).getChildAt(0)).setColorFilter(this.normalColor);
			((TextView)((ViewGroup)tabbar.getChildAt(this.selectedIndex)).getChildAt(1)).setTextColor(this.normalColor);
		}

		// The old frame is hidden, paused and stopped before the new one is loaded, shown, started
		// and resumed, so the two lifecycles never overlap.
		if (oframe != null) {
			oframe.getRootView().setVisibility(View.GONE);
			oframe.pause();
			oframe.stop();
		}

		if (selectedFrame != null) {
			selectedFrame.load();
			selectedFrame.getRootView().setVisibility(View.VISIBLE);
			selectedFrame.start();
			selectedFrame.resume();
		}

		// The listener runs before selectedIndex is updated, so getSelectedIndex() inside the
		// callback still returns the old index.
		if (this.onSelectListener != null) {
			this.onSelectListener.onSelect(index, this.selectedIndex);
		}
		this.selectedIndex = index;

		// The new cell is coloured only when the index is valid, so deselecting leaves every cell
		// in the normal colour.
		if (this.selectedIndex >= 0 && this.selectedIndex < this.childFrames.size()) {
			((ImageView)((ViewGroup)tabbar.getChildAt(this.selectedIndex)).getChildAt(0)).setColorFilter(this.selectedColor);
			((TextView)((ViewGroup)tabbar.getChildAt(this.selectedIndex)).getChildAt(1)).setTextColor(this.selectedColor);
		}
		return true;
	}
	/**
	 * Works only after onLoad has built the cells, and index must name an existing cell. A count
	 * of 0 hides an existing badge. A count of 0 or less does nothing when no badge has been added
	 * yet.
	 */
	public void setBadge(int index, int count) {
		final RelativeLayout child = (RelativeLayout)tabbar.getChildAt(index);

		if (child.getChildCount() > 2) {
			TextView badgeView = (TextView)child.getChildAt(2);
			if (count == 0) {
				badgeView.setVisibility(View.GONE);
			}
			else {
				badgeView.setVisibility(View.VISIBLE);
				badgeView.setText(String.valueOf(count));
			}
		}
		else if (count > 0) {
			TextView badgeView = new TextView(this.getContext());
			badgeView.setBackgroundResource(R.drawable.oval_badge_bg);
			badgeView.setText(String.valueOf(count));
			badgeView.setTextColor(Color.WHITE);
			badgeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 8);
			badgeView.setGravity(Gravity.CENTER);

			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(ESUtils.dip2px(12), ESUtils.dip2px(12));
			param.topMargin = ESUtils.dip2px(2);
			// Half of one cell's width plus 5dp, taking the screen width as the bar width.
			// Example: 1080px wide with 4 tabs gives 1080 / 4 / 2 = 135px plus 5dp, just right of
			// the cell's centre.
			param.leftMargin = this.getContext().getResources().getDisplayMetrics().widthPixels / this.childFrames.size() / 2 + ESUtils.dip2px(5);
			child.addView(badgeView, param);
		}
	}
	/**
	 * Read only by onLoad, so changing it afterwards has no effect; call select() instead.
	 */
	public void setDefaultSelectedIndex(int selectedIndex) {
		this.defaultSelectedIndex = selectedIndex;
	}

	public void setOnSelectListener(OnSelectListener listener) {
		this.onSelectListener = listener;
	}

	/**
	 * Applied to the bar only in onLoad, so it must be set before the frame loads.
	 */
	public void setTabbarBackgroundColor(int color) {
		this.tabbarBackgroundColor = color;
	}



	/**
	 * Indexes are tab positions, with -1 meaning no tab.
	 */
	public interface OnSelectListener {
		public abstract void onSelect(int newIndex, int oldIndex);
	}
}
