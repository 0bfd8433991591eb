/*
 * Pages through zoomable photo views supplied by subclasses and puts a photo back to scale 1 once
 * it has been paged away from. Both constructors register a page listener. The listener remembers
 * the page shown when a drag starts and resets that page when the scroll settles on another page
 * or the drag has moved both ways. Interception turns long single-finger sideways moves on an
 * unzoomed photo into fresh presses.
 */
package com.obvito.lib.view.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * 承载 PhotoView 的 ViewPager，翻页后将 PhotoView 的缩放复位
 */
public abstract class ESPhotoPager extends MultiTouchViewPager {

	public ESPhotoPager(Context context) {
		super(context);
		// 翻页后重置 PhotoView 的缩放
		setupPageListener();
	}

	/**
	 * May return null; every caller here skips its step in that case.
	 */
	protected abstract ESPhotoView getPhotoView(int item);

	/**
	 * 按下时的 X 坐标，未缩放时横向移动超过 120 后按新的按下处理
	 */
	private float firstX = 0;

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		try {
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				firstX = ev.getX();
			} else {
				// The zoom state is taken from the page currently shown.
				ESPhotoView view = getPhotoView(getCurrentItem());
				if (view != null) {
					float scale = view.getScale();
					// Example: press at x=300, then move to x=150 with one finger on an unzoomed
					// photo; 150 is more than 120, so the event is passed on as a new press at
					// 150.
					if (scale == 1 && ev.getPointerCount() < 2 && Math.abs(firstX - ev.getX()) > 120) {
						ev.setAction(MotionEvent.ACTION_DOWN);
						firstX = ev.getX();
					}
				}
			}
			boolean intercept = super.onInterceptTouchEvent(ev);
			return intercept;
		} catch (Exception e) {
			// An exception while intercepting leaves the touch with the children.
			return false;
		}
	}

	/**
	 * Page shown when the current drag began; -1 until the first drag.
	 */
	private int pendingPage = -1;

	private void setupPageListener() {
		addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			private boolean leftScrolled;
			private boolean rightScrolled;

			@Override
			public void onPageSelected(int arg0) {
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// A page index below the drag's start, or resting at the very first page, counts
				// as a move left.
				if (position < pendingPage || (position == 0 && positionOffset == 0)) {
					leftScrolled = true;
				} else if (positionOffsetPixels > 0 || (leftScrolled && position == getAdapter().getCount() - 1)) {
					rightScrolled = true;
				}

				if (leftScrolled && rightScrolled) {
					resetCurrentPhotoScale();
				}
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				if (state == ViewPager.SCROLL_STATE_DRAGGING) { // 开始拖动
					pendingPage = getCurrentItem();
					leftScrolled = false;
					rightScrolled = false;
				} else if (state == ViewPager.SCROLL_STATE_IDLE) { //滚动已经停止
					if (getCurrentItem() != pendingPage) {
						resetCurrentPhotoScale();
					}
				}
			}

			private void resetCurrentPhotoScale() {
				ESPhotoView currentView = getPhotoView(pendingPage);
				if (currentView != null) {
					currentView.setScale(1);
				}
			}
		});
	}

	public ESPhotoPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 翻页后重置 PhotoView 的缩放
		setupPageListener();
	}
}
