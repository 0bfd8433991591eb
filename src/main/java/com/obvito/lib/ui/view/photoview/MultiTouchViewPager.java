/*
 * A pager whose swiping can be turned off with setNoScroll. It still sees events with two or more
 * pointers after a child has asked it not to intercept. It mirrors that disallow request in its
 * own field because dispatchTouchEvent needs to read it.
 */
package com.obvito.lib.ui.view.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.NonNull;

import com.obvito.lib.ui.view.ESPagerView;

public class MultiTouchViewPager extends ESPagerView
{
    private boolean noScroll = false;
    private boolean disallowingIntercept = false;//是否禁止对事件的拦截

    public MultiTouchViewPager(Context context) {
        super(context);
    }

    public MultiTouchViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With noScroll set, the pager never intercepts, and onTouchEvent reports events as
        // unhandled, so no page swipe can start.
        if( !noScroll ) {
            return super.onInterceptTouchEvent(ev);
        }else {
            return false;
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if( !noScroll )  {
            return super.onTouchEvent(ev);
        }else {
            return false;
        }
    }

    /**
     * 触屏禁止滑动
     * @param noScroll
     */
    public void setNoScroll(boolean noScroll) {
        this.noScroll = noScroll;
    }

    @Override
    public boolean dispatchTouchEvent(@NonNull MotionEvent ev)
    {
        // For a multi-pointer event under a child's disallow request, interception is allowed for
        // this one dispatch only. The request is restored right after, so the field ends true
        // again.
        if( ev.getPointerCount() > 1 && disallowingIntercept )
        {
            requestDisallowInterceptTouchEvent(false);
            boolean handled = super.dispatchTouchEvent(ev);
            requestDisallowInterceptTouchEvent(true);
            return handled;
        }
        else {
            return super.dispatchTouchEvent(ev);
        }
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept)
    {
        // The flag is recorded before delegating so dispatchTouchEvent can read it. The temporary
        // calls made in dispatchTouchEvent also pass through here.
        this.disallowingIntercept = disallowIntercept;
        super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }
}
