/*
 * Pages over zoomable photo views that a subclass supplies per position. A page-change listener
 * records the page when a drag starts. It resets that page's photo to scale 1 once the pager
 * settles on another page, or once a single drag has moved both left and right. Touch interception
 * rewrites a long single-finger horizontal move on an unzoomed photo as a fresh ACTION_DOWN, so
 * the pager can start paging from that point.
 */
package com.obvito.lib.ui.view.photoview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.obvito.lib.view.photoview.ESPhotoView;

public abstract class ESPhotoPager extends MultiTouchViewPager {
    /**
     * X of the last ACTION_DOWN or of the last rewritten event; each later event is compared
     * against it to find the horizontal travel.
     */
    private float downX = 0;
    /**
     * Page at the start of the current drag, and -1 until the first drag. resetPhotoScale acts on
     * this page, not on the current one.
     */
    private int currentPage = -1;

    public ESPhotoPager(Context context) {
        super(context);
        initPageListener();
    }

    public ESPhotoPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPageListener();
    }

    /**
     * May return null; both callers check for it.
     */
    protected abstract ESPhotoView getPhotoView(int position);

    private void initPageListener() {
        addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            private boolean leftScrolled;
            private boolean rightScrolled;

            @Override
            public void onPageScrollStateChanged(int state) {
                String logInfo = "state=" + state;
                // A new drag starts, so the page is remembered and the directions taken by the
                // previous drag are forgotten.
                if (state == ViewPager.SCROLL_STATE_DRAGGING) {// start drag
                    currentPage = getCurrentItem();
                    leftScrolled = rightScrolled = false;
                } else if (state == ViewPager.SCROLL_STATE_IDLE) {
                    // The pager settled on a different page, so the page left behind goes back to
                    // scale 1.
                    if (getCurrentItem() != currentPage) {
                        resetPhotoScale();
                    }
                }
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                StringBuilder logInfo = new StringBuilder();
                // Counts as leftward when the visible position drops below the drag's start page,
                // or when the pager sits flat on the first page where it cannot go further left.
                if (position < currentPage || (position == 0 && positionOffset == 0f)) {
                    logInfo.append("left")
                            .append(" position=").append(position)
                            .append(" positionOffset=").append(positionOffset)
                            .append(" positionOffsetPixels=").append(positionOffsetPixels);
                    leftScrolled = true;
                } else if (positionOffsetPixels > 0 || (leftScrolled && position == (getAdapter().getCount() - 1))) {
                    logInfo.append("right")
                            .append(" position=").append(position)
                            .append(" positionOffset=").append(positionOffset)
                            .append(" positionOffsetPixels=").append(positionOffsetPixels);
                    rightScrolled = true;
                }

                // Once a drag has gone both ways, the start page is reset even if the pager ends
                // back on it.
                if (leftScrolled && rightScrolled) {
                    resetPhotoScale();
                }
            }

            @Override
            public void onPageSelected(int position) {
                String logInfo = "position=" + position;
            }

            /**
             * 重置缩放大小为1f
             */
            private void resetPhotoScale() {
                ESPhotoView esPhotoView = getPhotoView(currentPage);
                if (esPhotoView != null)
                    esPhotoView.setScale(1f);
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        try {
            if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                downX = motionEvent.getX();
            } else {
                //图片未缩放时，单指水平移动超过阈值则重新作为按下事件处理
                ESPhotoView esPhotoView = getPhotoView(getCurrentItem());
                // Scale must equal exactly 1f, so any zoom at all leaves the gesture to the photo
                // view. Travel is measured along X only, in pixels.
                if (esPhotoView != null && esPhotoView.getScale() == 1f
                        && motionEvent.getPointerCount() < 2 && Math.abs(downX - motionEvent.getX()) > 120) {//120为自定义的最小预滑动值
                    String logInfo = "touch set action: " + downX + " :" + motionEvent.getX();
                    // Turning the event into ACTION_DOWN makes the superclass treat it as the
                    // start of a new gesture here. Moving downX along means the next 120 pixels
                    // are measured from this point.
                    motionEvent.setAction(MotionEvent.ACTION_DOWN);
                    downX = motionEvent.getX();
                }
            }

            boolean result = super.onInterceptTouchEvent(motionEvent);

            String logInfo = "move:" + motionEvent.getAction() + " result:" + result + " position:" + motionEvent.getX();
            return result;
        } catch (Exception e) {
            // Any exception, including one thrown by the superclass, is swallowed and reported as
            // not intercepting.
            return false;
        }
    }
}
