/*
 * Extends ExpandableListView with a footer whose visible child follows a LoadState, plus a
 * load-more trigger that ESListView drives from scroll events through checkLoadMore. setFooters
 * registers the views and resets the state to NORMAL. setLoadState swaps which view is visible,
 * and only does so while footers are enabled. The list holds back touch interception while the
 * outer pull layout, queried through OverscrollChecker, has its header out.
 */
package com.obvito.lib.ui.listview;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

class FooterExpandableListView extends ExpandableListView {
	interface OverscrollChecker {
		boolean isOverscrolled();
	}

	/**
	 * Y of the last down event, used to measure how far the finger has moved against the touch
	 * slop.
	 */
	float touchDownY;
	private View normalFooter;
	private View loadingFooter;
	private View failedFooter;
	private View finishedFooter;
	private View currentFooter;
	private boolean footerEnabled = false;
	private ESListView.LoadState loadState;
	/**
	 * A latch that is cleared when the user is away from the bottom and set again once a load
	 * starts. Reaching the bottom therefore fires onBeginLoad once per visit, as long as the
	 * listener accepts.
	 */
	private boolean canLoadMore = true;
	private OverscrollChecker overscrollChecker;
	private ESListView.LoadListener loadListener;
	public FooterExpandableListView(Context context) {
		super(context);
	}

	void checkLoadMore() {
		// getCount includes the footer, so count - 2 or less means the last row is not visible.
		// For example, with 20 rows and one footer the count is 21: a last visible position of 19
		// clears the latch, and reaching position 20 triggers the load.
		if (getLastVisiblePosition() <= getCount() - 2) {
			canLoadMore = false;
		}
		if (loadState == ESListView.LoadState.NORMAL || loadState == ESListView.LoadState.FAILED) {
			if (getLastVisiblePosition() == getCount() - 1) {
				if (!canLoadMore) {
					if (loadListener != null) {
						if (loadListener.onBeginLoad()) {
							canLoadMore = true;
							setLoadState(ESListView.LoadState.LOADING);
						}
					}
				}
			}
		}
	}

	public ESListView.LoadState getLoadState() {
		return loadState;
	}
	
	public boolean isFooterEnabled() {
		return footerEnabled;
	}
	
    void setOverscrollChecker(OverscrollChecker checker) {
        overscrollChecker = checker;
    }

	/**
	 * The normal and failed views also act as tap-to-load buttons through footerClickListener. All
	 * four views start hidden, and setLoadState(NORMAL) then shows the normal one if footers are
	 * enabled.
	 */
	void setFooters(View footerBase, View footerNormal, View footerLoading, View footerError, View footerFinish) {
		normalFooter = footerNormal;
		loadingFooter = footerLoading;
		failedFooter = footerError;
		finishedFooter = footerFinish;
		addFooterView(footerBase);
		if (normalFooter != null) {
			normalFooter.setVisibility(View.GONE);
			if (normalFooter != null) {
				normalFooter.setOnClickListener(footerClickListener);
			}
		}
		if (failedFooter != null) {
			failedFooter.setVisibility(View.GONE);
			if (failedFooter != null) {
				failedFooter.setOnClickListener(footerClickListener);
			}
		}
		if (loadingFooter != null) {
			loadingFooter.setVisibility(View.GONE);
		}
		if (finishedFooter != null) {
			finishedFooter.setVisibility(View.GONE);
		}
		setLoadState(ESListView.LoadState.NORMAL);
	}

	public void setFooterEnabled(boolean enabled) {
		footerEnabled = enabled;
		setLoadState(loadState);
	}

	/**
	 * Starts a load when the normal or failed footer is tapped, taking the same path as
	 * checkLoadMore but with no position or latch check.
	 */
	private View.OnClickListener footerClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (loadListener.onBeginLoad()) {
				canLoadMore = true;
				setLoadState(ESListView.LoadState.LOADING);
			}
		}
	};
	
	
	public void setLoadListener(ESListView.LoadListener listener) {
		loadListener = listener;
	}

	/**
	 * The state is recorded even when footers are disabled; in that case no view is chosen and the
	 * current one is hidden. A state whose view is null also hides the previous view and shows
	 * nothing.
	 */
	public void setLoadState(ESListView.LoadState state) {
		loadState = state;
		View targetView = null;
		if (footerEnabled) {
			if (state == ESListView.LoadState.NORMAL) {
				targetView = normalFooter;
			} else if (state == ESListView.LoadState.LOADING) {
				targetView = loadingFooter;
			} else if (state == ESListView.LoadState.FAILED) {
				targetView = failedFooter;
			} else if (state == ESListView.LoadState.FINISHED) {
				targetView = finishedFooter;
			}
		}
		if (currentFooter != targetView) {
			if (currentFooter != null) {
				currentFooter.setVisibility(View.GONE);
			}
			if (targetView != null) {
				targetView.setVisibility(View.VISIBLE);
			}
			currentFooter = targetView;
		}
	}

    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = true;
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownY = ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            boolean over = overscrollChecker != null && overscrollChecker.isOverscrolled();
            float dy = Math.abs(ev.getY() - touchDownY);
            // leave the move to the parent while the header is pulled down
            if (over && dy >= ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                // Once the finger passes the touch slop while the header is out, false is returned
                // without asking the superclass.
                result = false;
            }
        }
        if (result) {
            // If the superclass throws, the exception is dropped and true is returned.
            try {
                return super.onInterceptTouchEvent(ev);
            } catch (Exception e) {
                String str = e.toString() + " " + e.getMessage();
            }
        }
        return result;
    }
    

}
