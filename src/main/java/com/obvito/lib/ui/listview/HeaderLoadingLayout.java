/*
 * Builds the pull-to-refresh header: a centred row holding a circular progress bar and a sync
 * icon, each 32dp square. PullRefreshLayout drives it through setPullProgress while the user drags
 * and through setState on transitions. REFRESHING swaps the bar for the icon spinning without end,
 * and NONE zeroes the bar and swaps back. PULLING changes nothing beyond the progress updates.
 */
package com.obvito.lib.ui.listview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;

class HeaderLoadingLayout extends LinearLayout {

    private CircularProgressBar progressBar;
    private ImageView arrowView;
    private LinearLayout loadingView;
    /**
     * Together with previousState, this lets setState ignore repeats, so a second REFRESHING does
     * not restart the spin.
     */
    private PullRefreshLayout.RefreshState state = PullRefreshLayout.RefreshState.NONE;
    private PullRefreshLayout.RefreshState previousState = PullRefreshLayout.RefreshState.NONE;

    public HeaderLoadingLayout(Context context) {
        this(context, null);
    }

    public HeaderLoadingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLoadingView(context, attrs);
    }

    private void initLoadingView(Context context, AttributeSet attrs) {
        // Called from the constructor, so an override runs before a subclass's own fields are
        // initialised.
        loadingView = this.createLoadingView(context, attrs);
        if (loadingView == null) {
            throw new NullPointerException("Loading view can not be null.");
        }
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        loadingView.setGravity(Gravity.CENTER);
        addView(loadingView, params);
    }

    /**
     * progressBar and arrowView are assigned here, so an override must assign them too, because
     * setPullProgress, onReset and showLoading use them.
     */
    protected LinearLayout createLoadingView(Context context, AttributeSet attrs) {
        LinearLayout layout = new LinearLayout(context);
        // 32 density-independent pixels; for example, 96 px at density 3.
        int size = (int) (32 * getResources().getDisplayMetrics().density);
        progressBar = new CircularProgressBar(context);
        layout.addView(progressBar, new LayoutParams(size, size));
        arrowView = new ImageView(context);
        arrowView.setImageResource(android.R.drawable.ic_popup_sync);
        arrowView.setVisibility(GONE);
        layout.addView(arrowView, new LayoutParams(size, size));
        return layout;
    }

    /**
     * 60dp, for example 180 px at density 3; PullRefreshLayout uses this as the full pull
     * distance.
     */
    public int getLoadingHeight() {
        float density = getResources().getDisplayMetrics().density;
        int height = (int) (60f * density);
        return height;
    }
    
    /**
     * Has no effect while refreshing, because the bar is hidden then; a progress of 0.5 gives a
     * 180 degree sweep.
     */
    public void setPullProgress(float progress) {
    	if (progressBar.getVisibility() == VISIBLE) {
    		progressBar.setSweepAngle(progress * 360);
        }
    }

    protected void onPulling() {
    }
    
    protected void onRefreshing() {
    	showLoading(true);
    }
    
    protected void onReset() {
    	progressBar.setSweepAngle(0);
    	showLoading(false);
    }
    
    /**
     * true shows the sync icon rotating about its centre once every 750ms and hides the bar; false
     * stops the animation and shows the bar again.
     */
    private void showLoading(boolean value) {
    	if (value) {
    		arrowView.setVisibility(View.VISIBLE);
            final RotateAnimation animation = new RotateAnimation(0, 360, RotateAnimation.RELATIVE_TO_SELF, 0.5f,
            		RotateAnimation.RELATIVE_TO_SELF, 0.5f);
            LinearInterpolator interpolator = new LinearInterpolator();
            animation.setInterpolator(interpolator);
            animation.setRepeatCount(RotateAnimation.INFINITE);
            animation.setDuration(750);
            arrowView.startAnimation(animation);
            progressBar.setVisibility(View.GONE);
    	} else {
    		arrowView.clearAnimation();
    		arrowView.setVisibility(GONE);
    		progressBar.setVisibility(VISIBLE);
    	}
    }
    
    /**
     * This implementation does not use oldState.
     */
    protected void onStateChanged(PullRefreshLayout.RefreshState curState, PullRefreshLayout.RefreshState oldState) {
    	switch (curState) {
		case NONE:
			onReset();
			break;
		case PULLING:
			onPulling();
			break;
		case REFRESHING:
			onRefreshing();
			break;
		}
    }
    
    public void setState(PullRefreshLayout.RefreshState refreshState) {
        if (state != refreshState) {
            previousState = state;
            state = refreshState;
            onStateChanged(refreshState, previousState);
        }
    }
}
