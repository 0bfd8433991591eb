/*
 * Lets the pager still see touches with several fingers after a child has asked it not to
 * intercept, by remembering the last disallow request.
 */
package com.obvito.lib.view.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;

import com.obvito.lib.ui.view.ESPagerView;

public class MultiTouchViewPager extends ESPagerView {
	public MultiTouchViewPager(Context context) {
		super(context);
	}

	public MultiTouchViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	private boolean disallowIntercept = false;

	@Override
	public boolean dispatchTouchEvent(@NonNull MotionEvent ev) {
		// With two or more pointers and interception disallowed, the flag is cleared for this one
		// dispatch and set again afterwards, so the child's request still holds for later events.
		if (ev.getPointerCount() > 1 && disallowIntercept) {
			requestDisallowInterceptTouchEvent(false);
			boolean handled = super.dispatchTouchEvent(ev);
			requestDisallowInterceptTouchEvent(true);
			return handled;
		} else {
			return super.dispatchTouchEvent(ev);
		}
	}

	@Override
	public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
		this.disallowIntercept = disallowIntercept;
		super.requestDisallowInterceptTouchEvent(disallowIntercept);
	}
}
