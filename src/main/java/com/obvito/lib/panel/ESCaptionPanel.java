/*
 * Wraps content in a panel with a caption bar made of a title, a right-hand toolbar of buttons, a
 * separator line and a content area. The content area holds either a layout inflated at
 * construction or a child panel that is attached when the panel loads. The bar, the separator and
 * any registered extra views form one set that hideToolbar and showToolbar move together. When
 * hide-on-scroll is enabled, onVertialScrolled drives those two calls from scroll deltas.
 * captionBarVisible is the shared state that guards both transitions, so repeated hide or show
 * calls are ignored. The content area's top margin decides whether content sits below the bar or
 * under it.
 */
package com.obvito.lib.panel;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.collection.ArraySet;

import com.obvito.lib.activity.SubLevelActivityManager;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.appbase.R;
import com.obvito.lib.utils.ESUtils;

import java.util.Set;

public class ESCaptionPanel extends ESPanel {

  /**
   * Gates onVertialScrolled; enableHideCaptionOnScroll sets it together with the content overlap.
   */
  private boolean hideCaptionOnScroll = false;
  private boolean captionBarVisible = true;
  /**
   * Extra pixels added to the bar height both for the upward slide distance and for the scroll
   * threshold that triggers hiding.
   */
  private int extraHideOffset = 0;
  /**
   * Views moved together on hide and show, starting with the bar and the separator; being a set,
   * adding the same view twice has no effect.
   */
  private final Set<View> autoHideViews = new ArraySet<>();
  /**
   * Distance scrolled toward the next transition; it is reset to 0 each time the bar hides or
   * shows.
   */
  private int scrollOffset = 0;

  private final ViewGroup captionBarLayout;
  private final TextView captionTextView;
  private final LinearLayout toolbarRightLayout;
  private final View separateLine;
  private final RelativeLayout contentLayout;
  /**
   * Set only by the panel-wrapping constructor and attached to contentLayout in onLoad, not at
   * construction.
   */
  private ESPanel childPanel;

  public ESCaptionPanel(Context context, int contentLayoutId) {
    // Inflating with a null parent drops the layout root's layout attributes; contentLayout
    // supplies default params when the view is added.
    this(context, LayoutInflater.from(context).inflate(contentLayoutId, null));
  }

  private ESCaptionPanel(Context context, View contentView) {
    super(context, R.layout.caption_panel);
    captionBarLayout = findViewById(R.id.captionbar_layout);
    captionTextView = findViewById(R.id.tv_caption);
    toolbarRightLayout = findViewById(R.id.toolbar_right_layout);
    separateLine = findViewById(R.id.seperate_line);
    contentLayout = findViewById(R.id.content_layout);
    // Null when a child panel is wrapped instead; that panel is attached later in onLoad.
    if (contentView != null) {
      contentLayout.addView(contentView);
    }
    autoHideViews.add(captionBarLayout);
    autoHideViews.add(separateLine);
  }

  public ESCaptionPanel(ESPanel childPanel) {
    this(childPanel.getContext(), (View) null);
    this.childPanel = childPanel;
  }

  /**
   * Read from the application context so it works without an instance; used as the hide distance
   * and as the content's top margin.
   */
  public static int getCaptionBarHeight() {
    return ESApplicationHelper.getContext().getResources().getDimensionPixelSize(R.dimen.toolbar_height);
  }

  protected int getAnimationDuration() {
    return 300;
  }

  public void addAutoHideView(View view) {
    autoHideViews.add(view);
  }

  /**
   * Every call appends to the same extend container and shows it; after the first call, adding the
   * container to the set again changes nothing.
   */
  public void addExtendView(View view) {
    ViewGroup viewGroup = findViewById(R.id.layout_extend);
    viewGroup.addView(view);
    viewGroup.setVisibility(View.VISIBLE);
    autoHideViews.add(viewGroup);
  }

  /**
   * Each click builds a new PopupMenu, inflates menuId into it and lets the listener adjust the
   * menu before it is shown, so onPrepareMenu runs on every open.
   */
  public View addToolbarMenuButton(final int menuId, final ToolbarMenuListener listener) {
    return addToolbarRightButton(R.drawable.ic_menu,
        new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            PopupMenu popup = new PopupMenu(getContext(), v);
            popup.getMenuInflater().inflate(menuId, popup.getMenu());
            listener.onPrepareMenu(popup.getMenu());
            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
              @Override
              public boolean onMenuItemClick(MenuItem item) {
                return listener.onItemSelected(item);
              }
            });
            popup.show();
          }
        });
  }

  /**
   * Returns the inflated wrapper view, not the image view; buttons appear in the order they are
   * added.
   */
  public View addToolbarRightButton(int resId, View.OnClickListener onClickListener) {
    View rightItem = LayoutInflater.from(getContext()).inflate(R.layout.captionbar_rightbutton, null);
    toolbarRightLayout.addView(rightItem);
    AppCompatImageView imageView = findViewById(rightItem, R.id.iv_button);
    imageView.setImageResource(resId);
    setOnClickListener(imageView, onClickListener);
    return rightItem;
  }

  /**
   * Enabling drops the content's top margin so content runs under the bar, and disabling restores
   * it; disabling does not show a toolbar that is already hidden.
   */
  public void enableHideCaptionOnScroll(boolean enable) {
    hideCaptionOnScroll = enable;
    setCaptionOverhead(enable);
  }

  public LinearLayout getToolbarRightLayout() {
    return toolbarRightLayout;
  }

  /**
   * Does nothing if already hidden. With animation the views only move up and stay VISIBLE;
   * without it they become GONE. showToolbar undoes both, with or without animation.
   */
  public void hideToolbar(boolean animation) {
    if (!captionBarVisible) return;
    captionBarVisible = false;
    for (View view : autoHideViews) {
      if (animation) {
        // Each view slides from 0 to minus (bar height + extraHideOffset); for example, a 56 px
        // bar with an offset of 20 ends at -76.
        ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, 0, -getCaptionBarHeight() - extraHideOffset)
            .setDuration(getAnimationDuration()).start();
      } else {
        view.setVisibility(View.GONE);
      }
    }
    // Runs as soon as the animations start, not when they finish.
    onToolbarHidden();
  }

  public void hideToolbarSeperateLine() {
    separateLine.setVisibility(View.GONE);
  }

  public boolean isCaptionBarVisible() {
    return captionBarVisible;
  }

  @Override
  protected void onLoad() {
    super.onLoad();
    View backView = captionBarLayout.findViewById(R.id.back);
    setOnClickListener(backView, v -> onBackClick(v));
    // At level 1 or above a close button that finishes every sub-level activity is shown; at
    // exactly level 1 the back button is hidden; at level 0 only back remains.
    int level = SubLevelActivityManager.getInstance().getCurrentLevel();
    if (level >= 1) {
      View closeView = captionBarLayout.findViewById(R.id.close);
      closeView.setVisibility(View.VISIBLE);
      setOnClickListener(closeView,
          v -> {
            SubLevelActivityManager.getInstance().finishAll();
          });
      if (level == 1) {
        backView.setVisibility(View.GONE);
      }
    }
    if (childPanel != null) {
      // Fills contentLayout; addChild loads the child and brings it to this panel's current start
      // and resume state.
      addChild(childPanel, contentLayout, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
    }
  }

  /**
   * The threshold is checked before dy is added, so a transition fires on the call after the
   * accumulated distance has crossed it.
   */
  public void onVertialScrolled(int dy) {
    if (!hideCaptionOnScroll) return;
    // Example: with a 56 px bar, no extra offset and 8 dp equal to 16 px, the bar hides once more
    // than 72 px has accumulated while it is visible.
    if (scrollOffset > getCaptionBarHeight() + extraHideOffset + ESUtils.dip2px(8) && captionBarVisible) {
      hideToolbar(true);
      scrollOffset = 0;
    } else if (scrollOffset < -ESUtils.dip2px(8) && !captionBarVisible) {
      showToolbar(true);
      scrollOffset = 0;
    }
    // Only deltas toward the next transition accumulate: positive ones while visible and negative
    // ones while hidden. Opposite deltas are ignored rather than subtracted. && binds before ||.
    if (captionBarVisible && dy > 0 || !captionBarVisible && dy < 0) {
      scrollOffset += dy;
    }
  }

  public void setCaption(int resId) {
    captionTextView.setText(resId);
  }

  public void setCaption(String caption) {
    captionTextView.setText(caption);
  }

  public void setCaptionOverhead(boolean overhead) {
    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) contentLayout.getLayoutParams();
    // With overhead on, the margin is 0 and content starts under the bar; otherwise content starts
    // one bar height down. The cast requires contentLayout's params to be MarginLayoutParams.
    layoutParams.topMargin = overhead ? 0 : getCaptionBarHeight();
    contentLayout.setLayoutParams(layoutParams);
  }

  public void setCustomTitleView(View view) {
    LinearLayout captionLayout = findViewById(R.id.captionbar_layout);
    // Replaces the child at index 2 of the caption bar, which must be a LinearLayout with at least
    // three children. The new view takes weight 1 to fill the remaining width, with 16 dp side
    // margins.
    captionLayout.removeViewAt(2);
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    layoutParams.leftMargin = layoutParams.rightMargin = ESUtils.dip2px(16);
    captionLayout.addView(view, 2, layoutParams);
  }

  public void setExtraHideOffset(int offset) {
    extraHideOffset = offset;
  }

  public void setFullScreen() {
    // Pads the root's top by the status bar height so the caption bar starts below that area.
    getRootView().setPadding(0, ESUtils.getStatusBarHeight(getContext()), 0, 0);
  }

  public void showToolbar(boolean animation) {
    if (captionBarVisible) return;
    captionBarVisible = true;
    for (View view : autoHideViews) {
      // Setting VISIBLE first undoes a non-animated hide, which left the views GONE.
      view.setVisibility(View.VISIBLE);
      if (animation) {
        ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, -getCaptionBarHeight() - extraHideOffset, 0)
            .setDuration(getAnimationDuration()).start();
      } else {
        // Clears the offset left by an animated hide, which moved the views but kept them visible.
        view.setTranslationY(0);
      }
    }
    onToolbarShown();
  }

  protected void onToolbarHidden() {
  }

  protected void onToolbarShown() {
  }

  private void onBackClick(View v) {
    // Back dismisses this panel through ESPanel.dismiss.
    dismiss();
  }

  /**
   * Adds the caller's view as it is, and the listener is set on the whole view rather than on an
   * inner image.
   */
  public void addToolbarRightButton(View rightItemView, View.OnClickListener onClickListener) {
    toolbarRightLayout.addView(rightItemView);
    setOnClickListener(rightItemView, onClickListener);
  }

  /**
   * The return value of onItemSelected is handed back to the popup as its handled flag; overriding
   * onPrepareMenu is optional.
   */
  public static abstract class ToolbarMenuListener {
    protected abstract boolean onItemSelected(MenuItem item);

    protected void onPrepareMenu(Menu item) {
    }
  }

}
