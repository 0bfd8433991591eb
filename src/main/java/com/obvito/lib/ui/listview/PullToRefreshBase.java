/*
 * Pull-to-refresh container: a vertical LinearLayout holding a refresh header and a ListView,
 * which it scrolls to negative scrollY while the user drags down at the top of the list. onTouch
 * is installed on the ListView and decides, event by event, whether the list or the pull gesture
 * gets the motion. Releasing past headerHeight calls startRefresh, which scrolls to -headerHeight,
 * shows REFRESHING and later asks the load listener to begin. SmoothScroller animates every
 * programmatic scroll. InterceptMode blocks list touches while the header collapses, then makes
 * the list restart its gesture.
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

abstract class PullToRefreshBase extends LinearLayout implements View.OnTouchListener {

	// ===========================================================
	// Fields
	// ===========================================================

	private float lastTouchY = -1;
	/**
	 * -1 means no gesture has started; the next event is treated as the first one.
	 */
	private float touchStartY = -1;
	/**
	 * Set when a pull or rewritten event took the gesture; it becomes onTouch's result on UP or
	 * CANCEL.
	 */
	private boolean consumed = false;

	/**
	 * Replaced in init by the header's own height when a header exists.
	 */
	private int headerHeight = 180;

	private PullRefreshState refreshState = PullRefreshState.NONE;

	private boolean pullRefreshEnabled = false;

	/**
	 * True while the current gesture is driving the header.
	 */
	private boolean dragStarted = false;

	ListView listView;
	private HeaderLoadingLayout headerLayout;
	private ESListView.LoadListener loadListener;
	private ESListView.LoadState loadState = ESListView.LoadState.NORMAL;
	private SmoothScroller scroller;
	/**
	 * Intercept while a collapse runs, Reset for the first event after it ends, otherwise None.
	 */
	private InterceptMode interceptMode = InterceptMode.None;

	// ===========================================================
	// Constructors
	// ===========================================================

	PullToRefreshBase(Context context, AttributeSet attrs, int mode) {
		// init runs inside this constructor, so createListView and createHeaderLayout are called
		// before subclass field initializers run.
		super(context, attrs);
		// 初始化
		init(context, attrs);
	}

	// ===========================================================
	// Getter & Setter
	// ===========================================================

	boolean isRefreshing() {
		return refreshState == PullRefreshState.REFRESHING;
	}

	ListView getRefreshableView() {
		return listView;
	}

	void setPullRefreshEnabled(boolean enabled) {
		pullRefreshEnabled = enabled;
	}

	// ===========================================================
	// to be Implemented by Subclasses
	// ===========================================================

	protected abstract boolean isAtTop();

	/**
	 * 中要取消掉对ListView的ontouch事件<br>
	 * 取消完ListView对事件的处理后，再调用本类的onTouch<br>
	 */
	protected abstract void cancelListTouch();

	protected abstract void onTouchStart();

	protected abstract ListView createListView(Context context, AttributeSet attrs);

	// ===========================================================
	// Virtual Methods
	// ===========================================================

	protected void onStateChanged(PullRefreshState state, boolean isAtTop) {

	}

	/**
	 * 获取刷新动画的时间
	 * 
	 * @return
	 */
	protected long getSmoothScrollDuration() {
		return 250;
	}

	/**
	 * 在创建listView后，增加ListView。<br>
	 * 用户可以在此自己初始化listview，如设置adapter<br>
	 * 
	 * @param context
	 * @param listView
	 */
	protected void addListView(Context context, ListView listView) {
		addView(this.listView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * 增加列表上端的刷新视图<br>
	 * 当子类有自己的HeaderView，重写此方法，可以用自己的HeaderView代替
	 * 
	 * @param context
	 */
	protected void addHeaderView(Context context) {
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		if (headerLayout != null) {
			if (this.equals(headerLayout.getParent())) {
				this.removeView(headerLayout);
			}
			addView(headerLayout, 0, lp);
		}
	}

	/**
	 * 创建刷新视图
	 * 
	 * @param context
	 * @return
	 */
	protected HeaderLoadingLayout createHeaderLayout(Context context, AttributeSet attrs) {
		return new HeaderLoadingLayout(context);
	}

	// ===========================================================
	// Protected Methods
	// ===========================================================

	void smoothScrollToRefresh(final boolean smooth, long delay) {
		postDelayed(new Runnable() {
			@Override
			public void run() {
				// Calls startRefresh, which already starts a scroll to -headerHeight; the
				// smoothScrollTo below stops that scroller and replaces it, so this call's 250 or
				// 0 ms duration is the one that applies.
				int newScrollValue = -headerHeight;
				startRefresh();
				smoothScrollTo(newScrollValue, smooth ? 250 : 0, 0, null);
			}
		}, delay);
	}

	private int getScrollYValue() {
		return getScrollY();
	}

	private void scrollToCoords(int x, int y) {
		int newY = y;
		scrollTo(x, newY);
	}

	private void scrollByOffset(int dx, int dy) {
		scrollBy(dx, dy);
	}

	protected void moveHeader(int delta) {
		int scrollY = getScrollYValue();
		// delta > 0 (finger down) makes scrollY more negative. When an upward move would push
		// scrollY to 0 or above, it clamps to 0: scrollY -10 and delta -15 would give 5, so it
		// scrolls to 0 and leaves the state unchanged.
		if (delta < 0 && scrollY - delta >= 0) {
			scrollToCoords(0, 0);
			return;
		}
		scrollByOffset(0, -delta);
		updateHeaderProgress();
		if (!isRefreshing()) {
			refreshState = PullRefreshState.PULLING;
			headerLayout.setState(refreshState);
		}
	}

	private void updateHeaderProgress() {
		if (headerLayout != null && headerHeight != 0 && !isRefreshing()) {
			int scrollY = Math.abs(getScrollYValue());
			if (scrollY >= headerHeight / 2) {
				// Progress starts at half the header height. With headerHeight 180, a pull of 90
				// gives 0, 135 gives 0.5 and 180 gives 1.0. It is not capped, so a pull of 270
				// gives 2.0.
				float progress = (float) (scrollY - headerHeight / 2) / headerHeight * 2f;
				headerLayout.setPullProgress(progress);
			}
		}
	}

	void setPullDownLoadListener(ESListView.LoadListener l) {
		this.loadListener = l;
	}

	ESListView.LoadState getPullDownLoadState() {
		return loadState;
	}

	void setPullDownLoadState(ESListView.LoadState state) {
		if (state == ESListView.LoadState.LOADING) {
			if (refreshState != PullRefreshState.REFRESHING) {
				smoothScrollToRefresh(true, 0);
			}
		} else {
			if (refreshState != PullRefreshState.NONE) {
				resetHeader();
			}
		}
		// The requested state is stored even when no scroll was needed.
		this.loadState = state;
	}

	final class SmoothScroller implements Runnable {

		/**
		 * 动画时间
		 */
		private final long duration;
		/**
		 * 滚动起点
		 */
		private final int fromY;
		/**
		 * 滚动终点
		 */
		private final int toY;
		/**
		 * 动画结束
		 */
		private OnScrollEndListener endListener;
		private boolean running = true;
		private long startTime = -1;
		private int currentY = -1;
		private final Interpolator interpolator;
		/**
		 * Header bottom margin at creation, shrunk toward 0 as the animation advances.
		 */
		int startMargin = 0;

		SmoothScroller(int fromY, int toY, long duration, OnScrollEndListener endListener) {
			this.fromY = fromY;
			this.toY = toY;
			this.duration = duration;
			this.interpolator = new AccelerateDecelerateInterpolator();
			this.endListener = endListener;
			LinearLayout.LayoutParams lp = (LayoutParams) headerLayout.getLayoutParams();
			startMargin = lp.bottomMargin;
		}

		@Override
		public void run() {

			if (duration <= 0) {
				scrollToCoords(0, toY);
				return;
			}

			// The first run only records the start time. currentY stays -1, so the run is posted
			// again.
			if (this.startTime == -1) {
				this.startTime = System.currentTimeMillis();
			} else {
				// Elapsed time is mapped to 0..1000. With duration 250, 125 ms elapsed gives 500,
				// the interpolator gives 0.5, and from -180 to 0 currentY becomes -90.
				long normalizedTime = (1000 * (System.currentTimeMillis() - this.startTime)) / duration;
				normalizedTime = Math.max(Math.min(normalizedTime, 1000), 0);

				final int deltaY = Math.round((fromY - toY) * interpolator.getInterpolation(normalizedTime / 1000f));
				this.currentY = fromY - deltaY;
				scrollToCoords(0, this.currentY);
				updateHeaderProgress();
				int newBottomMargin = (int) (startMargin * (1 - interpolator.getInterpolation(normalizedTime / 1000f)));
				setHeaderBottomMargin(newBottomMargin);
			}

			// If we're not at the target Y, keep going...
			if (running && toY != this.currentY) {
				// Reposted about every 8 ms until currentY reaches toY, which happens once
				// normalizedTime is 1000.
				postDelayed(this, 8);
			} else {
				running = false;
				if (this.endListener != null) {
					this.endListener.onEnd();
				}
			}
		}

		void stop() {
			running = false;
			// Drops any pending post as well, so a stopped scroller does not run again.
			removeCallbacks(this);
		}
	}

	protected void setRefreshState(PullRefreshState mCurrentMode) {
		if (mCurrentMode == PullRefreshState.REFRESHING) {
			// Keeps the header fully shown while refreshing.
			smoothScrollTo(-headerHeight, null);
		} else if (mCurrentMode == PullRefreshState.NONE) {
			smoothScrollTo(0, new OnScrollEndListener() {
				@Override
				public void onEnd() {
					// After the collapse, the margin and scroll are set exactly to 0 and the next
					// touch event is handled in Reset mode.
					setHeaderBottomMargin(0);
					scrollTo(0, 0);
					interceptMode = InterceptMode.Reset;
				}
			});
			// Set after smoothScrollTo, because that call downgrades Intercept to Reset when it
			// stops a running scroller. Setting it here keeps this collapse intercepted.
			interceptMode = InterceptMode.Intercept;
			freezeListView();
		}

		this.refreshState = mCurrentMode;
	}

	private void setHeaderBottomMargin(int newMargin) {
		int fixedMargin = newMargin;
		if (fixedMargin < 0) {
			fixedMargin = 0;
		}
		LinearLayout.LayoutParams lp = (LayoutParams) headerLayout.getLayoutParams();
		lp.setMargins(0, 0, 0, fixedMargin);
		headerLayout.setLayoutParams(lp);
	}

	private void smoothScrollTo(int y, OnScrollEndListener listener) {
		long duration = getSmoothScrollDuration();
		long delayMillis = 0;
		smoothScrollTo(y, duration, delayMillis, listener);
	}

	private void smoothScrollTo(int newScrollValue, long duration, long delayMillis, final OnScrollEndListener listener) {
		if (null != scroller) {
			scroller.stop();
			// A stopped collapse never reaches its onEnd, so its intercept is released here.
			if (interceptMode == InterceptMode.Intercept) {
				interceptMode = InterceptMode.Reset;
			}
		}

		final int oldScrollValue = getScrollYValue();
		// When already at the target, no scroller is made. The listener is posted rather than
		// called, so it runs after the caller finishes, for example after setRefreshState sets
		// Intercept.
		final boolean post = oldScrollValue != newScrollValue;

		if (post) {
			scroller = new SmoothScroller(oldScrollValue, newScrollValue, duration, listener);
			if (delayMillis > 0) {
				postDelayed(scroller, delayMillis);
			} else {
				post(scroller);
			}
		} else if (listener != null) {
			post(new Runnable() {
				@Override
				public void run() {
					listener.onEnd();
				}
			});
		}
	}

	void resetHeader() {
		PullRefreshState newState = PullRefreshState.NONE;
		refreshState = newState;
		onStateChanged(refreshState, true);
		postDelayed(new Runnable() {
			@Override
			public void run() {
				// Delayed by the animation duration so the header keeps its current look until the
				// collapse finishes.
				headerLayout.setState(PullRefreshState.NONE);
			}
		}, getSmoothScrollDuration());

		setRefreshState(PullRefreshState.NONE);
	}

	/**
	 * 开始刷新
	 */
	protected void startRefresh() {
		if (null != scroller) {
			scroller.stop();
		}

		// The scroller is stopped even when a refresh is already running.
		if (isRefreshing()) {
			return;
		}

		refreshState = PullRefreshState.REFRESHING;
		onStateChanged(refreshState, true);
		if (headerLayout != null) {
			headerLayout.setState(PullRefreshState.REFRESHING);
		}
		setRefreshState(refreshState);

		// The listener is asked only after the scroll-in duration. A false return collapses the
		// header again. With no listener set, the view stays in REFRESHING.
		postDelayed(new Runnable() {
			@Override
			public void run() {
				if (loadListener != null) {
					if (!loadListener.onBeginLoad()) {
						resetHeader();
					}
				}
			}
		}, getSmoothScrollDuration());

	}

	/**
	 * Clears focus and pressed state so the list does not show an item as pressed after a drag.
	 */
	protected void freezeListView() {
		listView.setFocusable(false);
		listView.setPressed(false);
		listView.setFocusableInTouchMode(false);
	}

	boolean isPullEnabled() {
		return pullRefreshEnabled && headerLayout != null;
	}

	Movement getMovement(MotionEvent event) {
		// Compared with the previous event, not the gesture start. Moves under one pixel truncate
		// to 0 and count as Stable.
		int deltaY = (int) (event.getY() - lastTouchY);
		if (Math.abs(deltaY) == 0) {
			return Movement.Stable;
		}
		return (deltaY < 0) ? Movement.Up : Movement.Down;
	}

	// ===========================================================
	// Private Methods
	// ===========================================================

	private void init(Context context, AttributeSet attrs) {
		setOrientation(LinearLayout.VERTICAL);

		// 初始化HeaderLayout
		headerLayout = createHeaderLayout(context, attrs);
		if (headerLayout != null) {
			headerHeight = headerLayout.getHeaderHeight();
		}

		// 初始化ListView
		listView = createListView(context, attrs);
		setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		if (listView == null) {
			throw new NullPointerException("Refreshable view can not be null.");
		}

		// 初始化
		addListView(context, listView);
		// The header is inserted at index 0, above the list added just before it.
		addHeaderView(context);

		// 设置OnTouch
		listView.setOnTouchListener(this);
	}

	/**
	 * 是否拦截ListView的事件
	 * 
	 * @param event
	 * @return
	 */
	private boolean shouldIntercept(MotionEvent event) {
		// 如果不打开下拉刷新功能，不需要拦截
		if (!isPullEnabled()) {
			dragStarted = false;
			return false;
		}

		// A DOWN alone never starts a pull; direction is only known from a later event.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			return false;
		}

		boolean intercept = false;
		// Intercepts once the header is already pulled out, or when the list is at its top and the
		// finger moves down. A running animation is stopped so the drag takes over the scroll.
		if (getScrollY() < 0 || (isAtTop() && getMovement(event) == Movement.Down)) {
			intercept = true;
			if (null != scroller && scroller.running) {
				scroller.stop();
			}
		}

		return intercept;
	}

	@Override
	public final boolean onTouch(View v, MotionEvent event) {
		if (!isPullEnabled()) {
			return false;
		}
		if (interceptMode == InterceptMode.Reset && event.getAction() == MotionEvent.ACTION_MOVE) {
			// The first move after a collapse is rewritten as a DOWN and the list's touch is
			// cancelled, so the list starts a fresh gesture from here instead of continuing one it
			// never saw.
			event.setAction(MotionEvent.ACTION_DOWN);
			cancelListTouch();
			consumed = true;
		} else if (interceptMode == InterceptMode.Reset && event.getAction() == MotionEvent.ACTION_DOWN) {
			// 第一个事件被忽略，直接开放
			interceptMode = InterceptMode.None;
		} else if (interceptMode == InterceptMode.Intercept) {
			// Every event is swallowed while the collapse animation runs.
			return true;
		}
		if (refreshState == PullRefreshState.NONE && scroller != null && scroller.running) {
			return false;
		}
		boolean hook = false;
		// Runs for a real DOWN or for the first event seen after the last gesture ended. Only that
		// first event sets dragStarted and is hooked.
		if (event.getAction() == MotionEvent.ACTION_DOWN || touchStartY == -1) {
			// 第一个是按下事件
			if (interceptMode != InterceptMode.Reset) {
				consumed = false;
				onTouchStart();
			}
			if (touchStartY == -1) {
				dragStarted = true;
				hook = true;
			}
			touchStartY = event.getY();
		} else if (!dragStarted && Math.abs(event.getY() - touchStartY) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
			// 第一个按下事件的坐标，与现在的事件坐标距离不大
		} else {
			boolean intercept = shouldIntercept(event);
			// When a drag ends without a pull, the move is turned into a DOWN for the list so it
			// starts scrolling from this point.
			if (dragStarted && !intercept && event.getAction() == MotionEvent.ACTION_MOVE) {
				// 这里虽然不拦截接下来的事件，但是消耗掉第一个事件
				event.setAction(MotionEvent.ACTION_DOWN);
				cancelListTouch();
			}
			dragStarted = intercept;
			if (intercept) {
				// 拖动
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					Movement movement = getMovement(event);
					if (movement != Movement.Stable) {
						int deltaY = (int) (event.getY() - lastTouchY);
						// Resistance: a downward move of 30 px moves the header 20. Upward moves
						// are damped only while the header is pulled past its full height.
						if (movement != Movement.Up || Math.abs(getScrollYValue()) >= headerHeight) {
							deltaY /= 1.5f;
						}

						moveHeader(deltaY);
						freezeListView();
						consumed = true;
					}
				}
				hook = true;
			}
		}
		if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
			if (isAtTop()) {
				int scrollY = Math.abs(getScrollYValue());
				// On release at the top, a pull past headerHeight starts a refresh. Any other
				// non-refreshing state collapses. During a refresh, an over-pull springs back to
				// -headerHeight, and a smaller pull is left where it is.
				if (refreshState == PullRefreshState.PULLING && scrollY > headerHeight) {
					startRefresh();
				} else if (refreshState != PullRefreshState.REFRESHING) {
					setRefreshState(PullRefreshState.NONE);
				} else if (refreshState == PullRefreshState.REFRESHING && scrollY > headerHeight) {
					setRefreshState(refreshState);
				}
			}
			dragStarted = false;
			postDelayed(new Runnable() {
				@Override
				public void run() {
					freezeListView();
				}
			}, 200);
			// touchStartY is reset to -1 so the next event begins a new gesture.
			hook = consumed;
			touchStartY = -1;
		}
		lastTouchY = event.getY();
		// Reset applies to one event only.
		if (interceptMode == InterceptMode.Reset) {
			interceptMode = InterceptMode.None;
		}

		return hook;
	}

	// ===========================================================
	// Inner classes and interfaces
	// ===========================================================

	interface OnScrollEndListener {
		void onEnd();
	}

	// ===========================================================
	// Inner Classes
	// ===========================================================

	enum PullRefreshState {
		NONE, PULLING, REFRESHING,
	}

	enum Movement {
		Up, Down, Stable
	}

	enum InterceptMode {
		/**
		 * Reset marks the first event after a collapse ends, which onTouch hands back to the list
		 * as a fresh DOWN.
		 */
		None, Intercept, Reset
	}

}
