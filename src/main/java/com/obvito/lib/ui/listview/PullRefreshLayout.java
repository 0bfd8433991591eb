/*
 * Hosts a list below a header in a vertical LinearLayout and turns a downward drag at the top of
 * the list into a pull-to-refresh gesture, by scrolling the whole layout to negative Y. Touches
 * reach it through onTouch on the list. shouldIntercept decides when a move belongs to the pull,
 * and applyPullDelta moves the layout and advances the header. On release the gesture either
 * starts a refresh, which parks the layout at minus the header height and later calls the load
 * listener, or animates back to zero. refreshState, touchState and the drag fields are shared
 * across these calls, and SmoothScrollRunnable performs every animated move. Subclasses supply the
 * list, the top-of-list test and the selector hooks, and createRefreshableView runs during
 * construction.
 */
package com.obvito.lib.ui.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;
import android.widget.ListView;

abstract class PullRefreshLayout extends LinearLayout implements View.OnTouchListener {

    enum ScrollDirection {
        Up, Down, Stable
    }

    enum TouchState {
        None, Intercept, Reset
    }

    enum RefreshState {
        NONE, PULLING, REFRESHING,
    }

    /**
     * Y of the previous event, written at the end of every onTouch; getDirection compares against
     * it.
     */
    private float lastTouchY = -1f;
    /**
     * -1 means no gesture is in progress; it is set on a down event and cleared on up or cancel.
     */
    private float touchDownY = -1f;
    /**
     * Whether the current gesture moved the header; it is returned on up so the list does not also
     * act on the release.
     */
    private boolean pullConsumed = false;
    /**
     * Full pull distance in pixels; initView replaces this default with the header's loading
     * height.
     */
    private int headerHeight = 180;
    /**
     * Starts false, so no pull is handled until setPullRefreshEnabled(true) is called.
     */
    private boolean pullRefreshEnabled = false;
    private ESListView.LoadListener loadListener;
    ListView refreshableView;
    private HeaderLoadingLayout headerLayout;
    private SmoothScrollRunnable smoothScrollRunnable;
    private RefreshState refreshState = RefreshState.NONE;
    /**
     * Only records the last value passed to setPullDownLoadState.
     */
    private ESListView.LoadState loadState = ESListView.LoadState.NORMAL;
    private boolean isDragging = false;
    /**
     * None is normal. Intercept is set while the header animates back to zero and makes onTouch
     * swallow every event. Reset follows the end of that animation, so the next move reaches the
     * list as a fresh down event.
     */
    private TouchState touchState = TouchState.None;

    PullRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs);
        initView(context, attrs);
    }

    private void scrollByOffset(int x, int y) {
        scrollBy(x, y);
    }

    private void scrollToOffset(int x, int y) {
        scrollTo(x, y);
    }

    /**
     * Any animation in progress is cancelled first, so only one runs at a time. If the layout is
     * already at toY, no runnable is made, but the listener is still called, posted rather than
     * called directly.
     */
    private void smoothScrollTo(int toY, long duration, long delayMillis, final ScrollEndListener listener) {
        if (smoothScrollRunnable != null) {
            smoothScrollRunnable.cancel();
        }
        int fromY = getScrollYValue();
        boolean post = fromY != toY;
        if (post) {
            smoothScrollRunnable = new SmoothScrollRunnable(fromY, toY, duration, listener);
            if (delayMillis > 0) {
                postDelayed(smoothScrollRunnable, delayMillis);
            } else {
                post(smoothScrollRunnable);
            }
        } else {
            if (listener != null) {
                post(new Runnable() {

                    public void run() {
                        listener.onScrollFinished();
                    }
                });
            }
        }
    }

    private void smoothScrollToDefault(int toY, ScrollEndListener listener) {
        // Uses the standard 250ms duration with no delay.
        smoothScrollTo(toY, getSmoothScrollDuration(), 0, listener);
    }

    private int getScrollYValue() {
        return getScrollY();
    }

    /**
     * The header is created first, so headerHeight is known before the list is built. The list
     * comes from the subclass hook while the subclass constructor has not yet run, and the header
     * is added at index 0 above it.
     */
    private void initView(Context context, AttributeSet attrs) {
        setOrientation(VERTICAL);
        headerLayout = createHeaderLayout(context, attrs);
        if (headerLayout != null) {
            this.headerHeight = headerLayout.getLoadingHeight();
        }
        refreshableView = createRefreshableView(context, attrs);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (refreshableView == null) {
            throw new NullPointerException("Refreshable view can not be null.");
        }

        initRefreshable(context, refreshableView);
        initHeader(context);
        refreshableView.setOnTouchListener(this);
    }

    /**
     * A down event never intercepts. A later event intercepts when the header is already showing,
     * or when the list is at the top and the finger moves down. Any running animation is then
     * cancelled so the drag takes over from it.
     */
    private boolean shouldIntercept(MotionEvent ev) {
        if (!canPullRefresh()) {
            isDragging = false;
            return false;
        }
        boolean intercept = false;
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            intercept = false;
        } else if (getScrollY() < 0 || canPullDown() && getDirection(ev) == ScrollDirection.Down) {
            intercept = true;
            if (smoothScrollRunnable != null && smoothScrollRunnable.running) {
                smoothScrollRunnable.cancel();
            }
        }
        return intercept;
    }

    private void setHeaderBottomMargin(int margin) {
        // Negative margins are clamped to 0.
        if (margin < 0) {
            margin = 0;
        }
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) headerLayout.getLayoutParams();
        params.setMargins(0, 0, 0, margin);
        headerLayout.setLayoutParams(params);

    }

    private void updateHeaderProgress() {
    	// Returns early while refreshing or while less than half the header is shown. With
    	// headerHeight 180 and scrollY -135, progress is (135 - 90) / 180 * 2 = 0.5; past the full
    	// height it exceeds 1.
    	if (headerLayout == null || headerHeight == 0 || isRefreshing()) {
    		return;
    	}
        int value = Math.abs(getScrollYValue());
        if (value < headerHeight / 2) {
            return;
        }
        // progress grows from 0 at half the header height to 1 at the full height
        float progress = (Math.abs(getScrollYValue()) - headerHeight / 2) / (float) headerHeight * 2;
        headerLayout.setPullProgress(progress);
    }

    /**
     * Cancels any animation and turns an Intercept touch state into Reset, so the list receives
     * touches again. State, header and scroll are all set to refreshing, and the listener is
     * called one scroll duration later; a false result resets. With no listener, the layout stays
     * refreshing until setPullDownLoadState changes it.
     */
    protected void startRefresh() {
        if (smoothScrollRunnable != null) {
            smoothScrollRunnable.cancel();
        }
        if (touchState == TouchState.Intercept) {
            touchState = TouchState.Reset;
        }
        if (isRefreshing()) {
            return;
        }
        refreshState = RefreshState.REFRESHING;
        onStateChanged(refreshState, true);
        if (headerLayout != null) {
            headerLayout.setState(refreshState);
        }
        changeRefreshState(refreshState);

        postDelayed(new Runnable() {

            public void run() {
                if (loadListener != null && !loadListener.onBeginLoad()) {
                    resetRefresh();
                }
            }
        }, getSmoothScrollDuration());
    }
    

    /**
     * The difference is truncated to int, so a move of less than one pixel counts as Stable.
     */
    ScrollDirection getDirection(MotionEvent ev) {
        int direction = (int) (ev.getY() - lastTouchY);
        if (Math.abs(direction) == 0) {
            return ScrollDirection.Stable;
        } else if (direction < 0) {
            return ScrollDirection.Up;
        } else {
            return ScrollDirection.Down;
        }
    }

    ESListView.LoadState getPullDownLoadState() {
    	return loadState;
    }
    
    ListView getRefreshableView() {
        return refreshableView;
    }

    protected void initHeader(Context context) {
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        if (headerLayout != null) {
            // Removing the header first lets this run again without adding it twice.
            if (this == headerLayout.getParent()) {
                removeView(headerLayout);
            }
            addView(headerLayout, 0, params);
        }
    }

    protected void initRefreshable(Context context, ListView view) {
        addView(refreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    protected abstract ListView createRefreshableView(Context context, AttributeSet attrs);

    protected HeaderLoadingLayout createHeaderLayout(Context context, AttributeSet attrs) {
        return new HeaderLoadingLayout(context);
    }

    /**
     * startRefresh already starts a scroll to minus the header height. The smoothScrollTo that
     * follows cancels it and repeats the move, over 250ms when autoRefresh is true or as an
     * instant jump otherwise.
     */
    void beginRefreshDelayed(final boolean autoRefresh, long delayMillis) {
    	postDelayed(new Runnable() {
			public void run() {
				final int newScrollValue = -headerHeight;
	            final int duration = autoRefresh ? 250 : 0;
	            startRefresh();
	            smoothScrollTo(newScrollValue, duration, 0, null);
			}
		}, delayMillis);
    }
    
    public final boolean onTouch(View v, MotionEvent event) {
        // With pull refresh off, every event is left to the list.
        if (!canPullRefresh()) {
            return false;
        }
        // After a finished scroll back, the first move is rewritten as a down, so the list starts
        // a new gesture at this point; pullConsumed keeps the release consumed.
        if (touchState == TouchState.Reset && event.getAction() == MotionEvent.ACTION_MOVE) {
            event.setAction(MotionEvent.ACTION_DOWN);
            clearSelector();
            pullConsumed = true;
        } else if (touchState == TouchState.Reset && event.getAction() == MotionEvent.ACTION_DOWN) {
            touchState = TouchState.None;
        } else if (touchState == TouchState.Intercept) {        	
            return true;
        }
        // While the header is still animating closed, events go to the list unchanged.
        if (refreshState == RefreshState.NONE && smoothScrollRunnable != null && smoothScrollRunnable.running) {
            return false;
        }
        boolean consume = false;

        if (event.getAction() != MotionEvent.ACTION_DOWN && touchDownY != -1f) {
            final int length = (int) (event.getY() - touchDownY);
            int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
            // Moves within the touch slop of the down point are left to the list until a drag has
            // begun.
            if (!isDragging && Math.abs(length) < slop) {
                consume = false;
            } else {
                boolean intercept = shouldIntercept(event);
                // When a pull ends mid-move, for example once the header has been pushed fully
                // back and the finger goes on upward, the rest of the gesture goes to the list as
                // a new down event.
                if (isDragging && !intercept && event.getAction() == MotionEvent.ACTION_MOVE) {
                    event.setAction(MotionEvent.ACTION_DOWN);
                    clearSelector();
                }
                isDragging = intercept;
                if (intercept) {
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        final ScrollDirection direction = getDirection(event);
                        if (direction != ScrollDirection.Stable) {
                            int value = (int) (event.getY() - lastTouchY);
                            // damp the movement unless the header is being pushed back up
                            if (direction != ScrollDirection.Up || Math.abs(getScrollYValue()) >= headerHeight) {
                                // For example, a 30 pixel move becomes 20.
                                value = (int) (value / 1.5f);
                            }
                            int deltaY = Math.max(0, value - getScrollY());
                            int stage = Math.max(0, deltaY - headerHeight);
                            if (stage > headerHeight / 2) {
                                stage = (deltaY - headerHeight * 3 / 2) / 2;
                                int out = headerHeight / 2;
                            }
                            applyPullDelta(value);
                            resetFocus();
                            pullConsumed = true;
                        }
                    }
                    consume = true;
                } else {
                    consume = false;
                }
            }
        } else {
            // A fresh down restores the selector and clears pullConsumed, except right after a
            // finished scroll back.
            if (touchState != TouchState.Reset) {
                pullConsumed = false;
                restoreSelector();
            }
            // A down that starts a new gesture, with touchDownY still -1, is consumed and marks
            // the drag as begun.
            if (touchDownY == -1f) {
                isDragging = true;
                consume = true;
            }
            touchDownY = event.getY();
        }

        // On release, and only when the list is at the top: a pull past the header height starts a
        // refresh, a shorter pull animates closed, and a refresh dragged beyond the header height
        // snaps back to it. For example, with headerHeight 180, releasing at scrollY -200 while
        // PULLING refreshes, and releasing at -150 closes the header.
        if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
            if (canPullDown()) {
                int scrollValue = Math.abs(getScrollYValue());
                if (refreshState == RefreshState.PULLING && scrollValue > headerHeight) {
                    startRefresh();
                } else if (refreshState != RefreshState.REFRESHING) {
                    changeRefreshState(RefreshState.NONE);
                } else if (refreshState == RefreshState.REFRESHING && scrollValue > headerHeight) {
                    changeRefreshState(refreshState);
                }
            }
            isDragging = false;
            // Focus is cleared again 200ms after the release.
            postDelayed(new Runnable() {
                
                public void run() {
                    resetFocus();
                }
            }, 200);
            consume = pullConsumed;
            touchDownY = -1f;
        }
        lastTouchY = event.getY();
        if (touchState == TouchState.Reset) {
            touchState = TouchState.None;
        }
        return consume;
    }
    
    boolean canPullRefresh() {
        // Needs both the enabled flag and a header.
        return pullRefreshEnabled && headerLayout != null;
    }
    
    boolean isRefreshing() {
        return refreshState == RefreshState.REFRESHING;
    }


    void setPullDownLoadListener(ESListView.LoadListener listener) {
    	this.loadListener = listener;
	}

    void setPullDownLoadState(ESListView.LoadState state) {
    	// LOADING starts an animated refresh unless one is already running; any other state resets
    	// a pulling or refreshing header.
    	if (state == ESListView.LoadState.LOADING) {
    		if (refreshState != RefreshState.REFRESHING) {
    			beginRefreshDelayed(true, 0);
    		}
		} else {
			if (refreshState != RefreshState.NONE) {
				resetRefresh();
			}
		}
		loadState = state;
	}

    void setPullRefreshEnabled(boolean enabled) {
        this.pullRefreshEnabled = enabled;
    }
    
    protected void onStateChanged(RefreshState state, boolean postProgress) {
    	
    }
    
    void resetRefresh() {
        final RefreshState newState = RefreshState.NONE;
        refreshState = newState;
        onStateChanged(newState, true);
        // The header's own state is reset after one scroll duration, the time the scroll back to
        // zero takes, so its spinner keeps running during that scroll.
        postDelayed(new Runnable() {

            
            public void run() {
                headerLayout.setState(RefreshState.NONE);
            }
        }, getSmoothScrollDuration());
        changeRefreshState(newState);
    }
    
    /**
     * delta is the finger movement in pixels, positive downward, and the layout scrolls by its
     * negation. An upward move that would carry scrollY to zero or beyond snaps to 0 and returns
     * without changing state; for example, scrollY -10 with delta -15 would reach 5, so it snaps.
     * Outside a refresh, any other move sets the refresh and header state to PULLING.
     */
    protected void applyPullDelta(int delta) {
        int yValue = getScrollYValue();
        if (delta < 0 && yValue - delta >= 0) {
            scrollToOffset(0, 0);
            return;
        }
        scrollByOffset(0, -delta);
        updateHeaderProgress();
        if (!isRefreshing()) {
            refreshState = RefreshState.PULLING;
            headerLayout.setState(refreshState);
        }
    }
    
    protected void resetFocus() {
        refreshableView.setFocusable(false);
        refreshableView.setPressed(false);
        refreshableView.setFocusableInTouchMode(false);
    }
    
    /**
     * REFRESHING parks the layout at minus the header height. NONE animates to zero with
     * touchState at Intercept in the meantime; when done, it zeroes the header margin, pins the
     * scroll to 0 and sets Reset. PULLING only records the state.
     */
    protected void changeRefreshState(RefreshState refresh) {
        if (refresh == RefreshState.REFRESHING) {
        	smoothScrollToDefault(-headerHeight, null);
        } else if (refresh == RefreshState.NONE) {
        	smoothScrollToDefault(0, new ScrollEndListener() {
				
				public void onScrollFinished() {
					setHeaderBottomMargin(0);
	                scrollTo(0, 0);
	                touchState = TouchState.Reset;
				}
			});
            touchState = TouchState.Intercept;
            resetFocus();
        }
        refreshState = refresh;
    }

    /**
     * Used for the scroll animations and for the delays in startRefresh and resetRefresh.
     */
    protected long getSmoothScrollDuration() {
        return 250;
    }

    protected abstract void clearSelector();

    protected abstract void restoreSelector();

    
    protected abstract boolean canPullDown();

    static interface ScrollEndListener {
        public void onScrollFinished();
    }

    // Animates the vertical scroll offset and shrinks the header's bottom margin along with it.
    final class SmoothScrollRunnable implements Runnable {

        private final Interpolator interpolator;
        private final int startY;
        private final int endY;
        private final long duration;
        private ScrollEndListener endCallback;
        /**
         * -1 until the first run, which only records the start time and reposts.
         */
        private long startTime = -1;
        /**
         * -1 until the first animated frame sets it.
         */
        private int currentTarget = -1;
        /**
         * Cleared by cancel or on finishing; shouldIntercept reads it to stop an animation when a
         * drag begins.
         */
        private boolean running = true;
        /**
         * The header's bottom margin when the runnable is made; it shrinks toward 0 by the same
         * interpolation as the scroll.
         */
        int startMargin = 0;

        SmoothScrollRunnable(int fromY, int toY, long duration, ScrollEndListener listener) {
            this.startY = fromY;
            this.endY = toY;
            this.duration = duration;
            this.interpolator = new AccelerateDecelerateInterpolator();
            this.endCallback = listener;
            startMargin = ((LinearLayout.LayoutParams) headerLayout.getLayoutParams()).bottomMargin;
        }

        void cancel() {
            // removeCallbacks drops the pending frame, so a cancelled animation stops where it is.
            this.running = false;
            removeCallbacks(this);
        }

        public void run() {
            // A zero or negative duration jumps straight to endY and returns without calling
            // endCallback.
            if (duration <= 0) {
                scrollToOffset(0, endY);
                return;
            }
            if (startTime == -1) {
                startTime = System.currentTimeMillis();
            } else {
                // Elapsed time in thousandths of the duration, clamped to 0..1000. With duration
                // 250 and 125ms elapsed it is 500 and the interpolation gives 0.5, so a move from
                // -180 to 0 targets -180 + 90 = -90.
                long normalizedTime = (1000 * (System.currentTimeMillis() - startTime)) / duration;
                normalizedTime = Math.max(Math.min(normalizedTime, 1000), 0);

                final int deltaY = Math.round((startY - endY)
                        * interpolator.getInterpolation(normalizedTime / 1000f));
                this.currentTarget = startY - deltaY;
                scrollToOffset(0, currentTarget);
                updateHeaderProgress();
                int value = (int) (startMargin * ( 1 - interpolator.getInterpolation(normalizedTime / 1000f)));
                setHeaderBottomMargin(value);
            }
            // Frames repeat every 8ms until the target reaches endY; endCallback then runs once.
            if (running && endY != currentTarget) {
                postDelayed(this, 8);
            } else {
                running = false;
                if (endCallback != null) {
                	endCallback.onScrollFinished();
                }
            }
        }
    }

}
