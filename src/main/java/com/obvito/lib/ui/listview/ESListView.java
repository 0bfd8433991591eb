/*
 * Wraps an expandable list with a footer inside the pull-to-refresh layout, so one view offers
 * both pull-down refresh and load-more when scrolled to the bottom. Pull-down state is kept by
 * PullRefreshLayout, which calls back into createRefreshableView, canPullDown and the selector
 * hooks. Scroll-up state lives in FooterExpandableListView, and checkLoadMore updates it on each
 * scroll event. setAdapter turns the caller's ESListAdapter into an expandable adapter whose
 * groups are expanded and cannot be collapsed, so the list reads as sections of cells.
 */
package com.obvito.lib.ui.listview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

@Deprecated
public class ESListView extends PullRefreshLayout {

	/**
	 * Both load directions use these states; NORMAL and FAILED are the only footer states from
	 * which checkLoadMore starts a load.
	 */
	public static enum LoadState {
		NORMAL, LOADING, FAILED, FINISHED,
	}

	/**
	 * onBeginLoad returns true when a load has started. On false, pull-down refresh resets its
	 * header, and scroll-up leaves the footer state unchanged.
	 */
	public static interface LoadListener {
		public boolean onBeginLoad();
	}
	
	public static interface PullStateListener {
		public void onReset();
		public void onPull(float progress);
		public void onRefreshing();
	}
	
    /**
     * The list holds the internal listener built in createRefreshableView, so a caller's listener
     * is stored here and called from that listener instead of being set on the list.
     */
    private AbsListView.OnScrollListener scrollListener;
    /**
     * Assigned inside createRefreshableView, which runs from the superclass constructor before
     * this class's constructor body. It has no initializer, so the value survives; giving it one
     * would reset it to null after creation.
     */
    private FooterExpandableListView listView;
    /**
     * Captured after createRefreshableView has already installed a transparent selector, so
     * restoreSelector puts back that transparent drawable.
     */
    Drawable defaultSelector; 
    public ESListView(Context context) {
        this(context, null);
    }

    public ESListView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ESListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
    
    public void addHeaderView(View view) {
    	getRefreshableView().addHeaderView(view);
    }
    
    public void expandGroup(int groupPosition) {
    	listView.expandGroup(groupPosition);
    }
    
    public boolean isPullDownLoadEnabled() {
    	return canPullRefresh();
    }
    
    public boolean isScrollUpLoadEnabled() {
    	return listView.isFooterEnabled();
    }

	public LoadState getPullDownLoadState() {
		return super.getPullDownLoadState();
	}
	
	public LoadState getScrollUpLoadState() {
		return listView.getLoadState();
	}

	@SuppressLint("NewApi")
	@Override
	protected ListView createRefreshableView(Context context, AttributeSet attrs) {
		// listView must be assigned first, because setDivider and setSelector on the next lines
		// are this class's wrappers around it.
		listView = new FooterExpandableListView(context);
		setDivider(null);
		setSelector(new ColorDrawable(Color.TRANSPARENT));
		listView.setCacheColorHint(Color.WHITE);
		listView.setScrollingCacheEnabled(true);
		listView.setVerticalFadingEdgeEnabled(false);
		listView.setOverscrollChecker(new FooterExpandableListView.OverscrollChecker() {
			public boolean isOverscrolled() {
				// The header is showing whenever the outer layout is scrolled above its origin,
				// which means a negative scrollY.
				return getScrollY() < 0;
			}
		});
		// setOverScrollMode exists only from API level 9, so older devices skip the call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			listView.setOverScrollMode(AbsListView.OVER_SCROLL_NEVER);
		}
		defaultSelector = listView.getSelector();
		// The list keeps this listener for checkLoadMore. A caller's listener is forwarded both
		// onScroll and onScrollStateChanged.
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				if (scrollListener != null) {
					scrollListener.onScrollStateChanged(view, scrollState);
				}
			}
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				if (scrollListener != null) {
					scrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
				}
				listView.checkLoadMore();
			}
		});
		return listView;
	}

    /**
     * PullRefreshLayout calls this when it rewrites a move into a down event, so the row under the
     * finger is not drawn as pressed.
     */
    protected void clearSelector() {
    	listView.setSelector(new ColorDrawable(Color.TRANSPARENT));
    }
    
    /**
     * Puts back the drawable held in defaultSelector; PullRefreshLayout calls this on a fresh down
     * event.
     */
    protected void restoreSelector() {
    	listView.setSelector(defaultSelector);
    }
    
    public void removeHeaderView(View view) {
    	getRefreshableView().removeHeaderView(view);
    }
    
    /**
     * Gives the caller's adapter back-references to this view and to the generated expandable
     * adapter, then installs that adapter on the list. Group and child ids are their positions,
     * and getGroup and getChild return null, so code that reads those objects gets nothing.
     */
    public void setAdapter(final ESListAdapter adapter) {
    	adapter.listView = this;
    	adapter.expandableAdapter = new BaseExpandableListAdapter() {

			@Override
			public boolean hasStableIds() {
				return false;
			}

			public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
				return adapter.getChildView(groupPosition, childPosition, isLastChild, convertView, parent);
			}

			public boolean isChildSelectable(int groupPosition, int childPosition) {
				return true;
			}

			public int getChildrenCount(int groupPosition) {
				return adapter.getChildCount(groupPosition);
			}

			public Object getChild(int groupPosition, int childPosition) {
				return null;
			}

			public long getChildId(int groupPosition, int childPosition) {
				return childPosition;
			}

			public int getGroupCount() {
				return adapter.getGroupCount();
			}

			public Object getGroup(int groupPosition) {
				return null;
			}

			public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
				return adapter.createGroupView(groupPosition, isExpanded, convertView, parent);
			}
			

			public long getGroupId(int groupPosition) {
				return groupPosition;
			}
    		
		};
		listView.setAdapter(adapter.expandableAdapter);
		// Expands only the groups present at this moment; groups the adapter reports later are not
		// expanded by this loop.
		for (int i=0; i<adapter.expandableAdapter.getGroupCount(); i++) {
			expandGroup(i);
		}
		listView.setGroupIndicator(null);
		// Returning true consumes every group click, so tapping a group header cannot collapse it.
		listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
				return true;
			}
		});
    }
    
    public void setDivider(Drawable divider) {
    	listView.setDivider(divider);
    }
    
    public static interface OnCellClickListener {
    	public void onCellClick(int group, int cell);
    }
    
    public void setOnCellClickListener(final OnCellClickListener listener) {
    	// Each call replaces any earlier child-click listener.
    	listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			
			public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
				listener.onCellClick(groupPosition, childPosition);
				// Returning false lets ExpandableListView carry on with its default child-click
				// handling after the callback.
				return false;
			}
		});
    }
    
    public void setOnScrollListener(AbsListView.OnScrollListener listener) {
    	// Stored rather than set on the list, so the internal listener that drives checkLoadMore
    	// stays installed.
    	scrollListener = listener;
    }
    
    public void setPullDownLoadEnabled(boolean enabled) {
    	super.setPullRefreshEnabled(enabled);
    }

	
	public void setPullDownLoadListener(LoadListener listener) {
		super.setPullDownLoadListener(listener);
	}
	
	public void setPullDownLoadState(LoadState state) {
		super.setPullDownLoadState(state);
	}
	
	public void setScrollUpFooter(View footerBase, View footerNormal, View footerLoading, View footerError, View footerFinish) {
		// footerBase becomes the list footer, and the other four views are shown one at a time by
		// load state. On platform versions before KitKat, a ListView accepts footers only before
		// its adapter is set.
		listView.setFooters(footerBase, footerNormal, footerLoading, footerError, footerFinish);
	}
	
	public void setScrollUpLoadEnabled(boolean enabled) {
		// Enabling reapplies the current state, so the matching footer appears at once; disabling
		// hides whichever footer is shown.
		listView.setFooterEnabled(enabled);
	}
	
	public void setScrollUpLoadListener(LoadListener listener) {
		listView.setLoadListener(listener);
	}

	public void setScrollUpLoadState(LoadState state) {
		listView.setLoadState(state);
	}
	
	public void setSelector(Drawable selector) {
		listView.setSelector(selector);
	}
	
	protected boolean canPullDown() {
		return isAtTop();
	}
	
	/**
	 * A missing or empty adapter counts as being at the top. Otherwise the first visible position
	 * must be 0 and that view's top edge exactly 0; for example, a first row scrolled up by 5
	 * pixels has top -5, which blocks the pull.
	 */
	private boolean isAtTop() {
		Adapter adapter = listView.getAdapter();
		if (adapter == null || adapter.isEmpty()) {
			return true;
		}
		View topView = listView.getChildAt(0);
		return listView.getFirstVisiblePosition() == 0 && topView.getTop() == 0;
	}
	
}
