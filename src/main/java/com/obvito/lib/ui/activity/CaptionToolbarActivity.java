/*
 * Builds on ESFrameActivity a screen with a caption bar. onCreate inflates the caption layout into
 * the captionbar container, binds the title view and the right-side button row, and makes the back
 * button finish the activity. Titles, right-side icon buttons and popup-menu buttons all work on
 * that inflated bar, so they may only be used after onCreate. The bar is hidden or shown either by
 * sliding it up or by switching it between GONE and VISIBLE, and captionBarVisible is the flag
 * shared by both paths. When auto-hide is on, onContentScrolled adds up scroll deltas and toggles
 * the bar once they pass a threshold.
 */
package com.obvito.lib.ui.activity;

import android.animation.ObjectAnimator;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import com.obvito.lib.R;
import com.obvito.lib.utils.ESUtils;
import com.obvito.lib.utils.StatusBarUtils;

/**
 * 带标题栏和返回按钮的Activity基类
 */
public class CaptionToolbarActivity extends ESFrameActivity {

    // 是否在滚动内容时自动隐藏标题栏
    private boolean hideCaptionOnScroll = false;

    // 标题栏是否可见
    private boolean captionBarVisible = true;

    /**
     * Holds what inflate returns when given the captionbar parent, which is that parent view
     * itself; it stays null until onCreate runs.
     */
    private ViewGroup captionContainer;
    private TextView titleView;
    private LinearLayout toolbarRight;

    // onContentScrolled累计的偏移量
    private int scrollOffset = 0;

    /**
     * Each click builds a new PopupMenu from menuResId, so onPrepareMenu gets a fresh menu every
     * time the menu is shown.
     */
    public ImageView addToolbarMenuButton(final int menuResId, final ToolbarMenuListener listener) {
        return addToolbarRightButton(R.drawable.ic_menu, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CaptionToolbarActivity activity = CaptionToolbarActivity.this;
                PopupMenu menu = new PopupMenu(activity, v);
                menu.getMenuInflater().inflate(menuResId, menu.getMenu());
                listener.onPrepareMenu(menu.getMenu());
                menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        return listener.onMenuItemSelected(item);
                    }
                });
                menu.show();
            }
        });
    }

    /**
     * 添加Toolbar右侧按钮
     *
     * @param iconResId 按钮图标
     * @param listener  按钮点击时间监听器
     */
    public ImageView addToolbarRightButton(int iconResId, View.OnClickListener listener) {
        // The layout is inflated without a parent, so the root layout params in its XML are
        // dropped and addView supplies default LinearLayout params instead; buttons line up in the
        // order they are added.
        View buttonLayout = LayoutInflater.from(this).inflate(R.layout.caption_toolbar_rightbutton, null);
        toolbarRight.addView(buttonLayout);
        AppCompatImageView iv_button = findView(buttonLayout, R.id.iv_button);
        iv_button.setImageResource(iconResId);
        setOnClickListener(iv_button, listener);
        return iv_button;
    }

    /**
     * 是否在滚动内容时自动隐藏标题栏
     */
    public void enableHideCaptionOnScroll(boolean enable) {
        hideCaptionOnScroll = enable;
        // Enabling sets the content's top margin to zero, so the content lies under the bar and no
        // empty strip is left when the bar slides away; disabling restores a margin equal to the
        // toolbar height.
        setCaptionOverhead(enable);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.caption_toolbar_acivity;
    }

    @Override
    protected ViewGroup getContentRoot() {
        // ESFrameActivity.onCreate calls this right after setContentView, so the frame content is
        // placed inside mainview.
        return (ViewGroup) findViewById(R.id.mainview);
    }

    public LinearLayout getToolbarRightLayout() {
        return toolbarRight;
    }

    /**
     * 隐藏自定义标题栏
     *
     * @param animate 是否动画收起
     */
    public void hideToolbar(boolean animate) {
        // A call made while the bar is already hidden does nothing.
        if (!captionBarVisible) return;
        captionBarVisible = false;
        if (animate) {
            // Slides the bar up by the toolbar height plus the extra height. The bar stays VISIBLE
            // but off-screen, and showToolbar reverses exactly this slide.
            ObjectAnimator.ofFloat(getCaptionBar(), View.TRANSLATION_Y, 0, -(getToolbarHeight() + getCaptionExtraHeight())).setDuration(getAnimationDuration()).start();
        } else {
            getCaptionBar().setVisibility(View.GONE);
        }
        // This hook runs as soon as the animation starts, not when it ends.
        onToolbarHidden();
    }

    public void hideToolbarSeperateLine() {
        findViewById(R.id.seperate_line).setVisibility(View.GONE);
    }

    /**
     * 自定义标题栏是否可见
     */
    public boolean isCaptionBarVisible() {
        return captionBarVisible;
    }

    /**
     * 标题栏视图
     */
    protected ViewGroup getCaptionBar() {
        return (ViewGroup) findViewById(R.id.captionbar);
    }

    /**
     * 标题栏布局
     */
    protected int getCaptionLayoutId() {
        return R.layout.caption_toolbar;
    }

    protected ViewGroup getRootLayout() {
        return (ViewGroup) findViewById(R.id.es_rootview);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Inflating with getCaptionBar as the parent attaches the layout and returns that parent.
        // super.onCreate must already have set the content view, or getCaptionBar finds nothing.
        captionContainer = (ViewGroup) LayoutInflater.from(this).inflate(getCaptionLayoutId(), getCaptionBar());
        titleView = (TextView) captionContainer.findViewById(R.id.tv_caption);
        toolbarRight = (LinearLayout) captionContainer.findViewById(R.id.toolbar_right_layout);
        setOnClickListener(captionContainer.findViewById(R.id.back), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // finish is final in ESFrameActivity and calls onBeforeFinish first.
                finish();
            }
        });
    }

    protected int getToolbarHeight() {
        return getResources().getDimensionPixelSize(R.dimen.toolbar_height);
    }

    protected void onContentScrolled(int dy) {
        if (!hideCaptionOnScroll) return;
        // Let T be the toolbar height plus the extra height plus 8dp, say 150 px, with dy of 60 on
        // each call. The offset goes 60, 120, 180, and the bar hides on the fourth call, because
        // this check runs before the new dy is added. Showing the bar again needs more than 8dp of
        // upward scroll, added up the same way.
        if (scrollOffset > getToolbarHeight() + getCaptionExtraHeight() + ESUtils.dip2px(8) && captionBarVisible) {
            hideToolbar(true);
            scrollOffset = 0;
        } else if (scrollOffset < -ESUtils.dip2px(8) && !captionBarVisible) {
            showToolbar(true);
            scrollOffset = 0;
        }
        // Only deltas that move toward a toggle are added: positive ones while the bar is visible,
        // negative ones while it is hidden. Deltas in the other direction are ignored and do not
        // reset the offset.
        if (captionBarVisible && dy > 0 || !captionBarVisible && dy < 0) {
            scrollOffset += dy;
        }
    }

    public void setCaption(int captionId) {
        titleView.setText(captionId);
    }

    /**
     * 设置title是否覆盖在内容之上，true：内容顶格显示，false：加上Toolbar的高度偏移
     */
    public void setCaptionOverhead(boolean overhead) {
        ViewGroup rootView = getContentRoot();
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) rootView.getLayoutParams();
        // Only the toolbar height is used here; the extra height is not added. The content root
        // must have MarginLayoutParams.
        lp.topMargin = overhead ? 0 : getToolbarHeight();
        getContentRoot().setLayoutParams(lp);
    }

    /**
     * 将titleView换成自定义的View
     */
    public void setCustomTitleView(View view) {
        LinearLayout linearLayout = findView(R.id.linearLayout);
        // Replaces the child at index 1 of linearLayout, so that layout must have at least two
        // children. The new view takes the leftover width (width 0, weight 1) with a 16dp margin
        // on each side.
        linearLayout.removeViewAt(1);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        lp.leftMargin = lp.rightMargin = ESUtils.dip2px(16);
        linearLayout.addView(view, 1, lp);
    }

    public void setFullScreen() {
        // Pads the bar down by the status bar height so its contents sit below a status bar drawn
        // over the window.
        captionContainer.setPadding(0, StatusBarUtils.getStatusBarHeight(this), 0, 0);
    }

    /**
     * 显示自定义标题栏
     *
     * @param animate 是否动画展开
     */
    public void showToolbar(boolean animate) {
        if (captionBarVisible) return;
        captionBarVisible = true;
        // Set to VISIBLE first because a non-animated hide leaves the bar GONE.
        getCaptionBar().setVisibility(View.VISIBLE);
        if (animate) {
            ObjectAnimator.ofFloat(getCaptionBar(), View.TRANSLATION_Y, -(getToolbarHeight() + getCaptionExtraHeight()), 0).setDuration(getAnimationDuration()).start();
        } else {
            // Clears any translation left by an earlier animated hide.
            getCaptionBar().setTranslationY(0);
        }
        onToolbarShown();
    }

    public void setCaption(String caption) {
        titleView.setText(caption);
    }

    /**
     * This is a non-static inner class, so each listener instance needs an enclosing activity, for
     * example an anonymous subclass created inside the activity.
     */
    public abstract class ToolbarMenuListener {

        protected void onPrepareMenu(Menu menu) {

        }

        /**
         * @return true to consume the click event
         */
        protected abstract boolean onMenuItemSelected(MenuItem item);

    }

    /**
     * 标题栏额外的高度，默认为0
     */
    protected int getCaptionExtraHeight() {
        // Added to the slide distance and to the scroll threshold used for hiding, but not to the
        // content margin.
        return 0;
    }

    /**
     * Toolbar动画时间
     */
    protected int getAnimationDuration() {
        // The value is in milliseconds and is passed to ObjectAnimator.setDuration for both hiding
        // and showing.
        return 300;
    }

    protected void onToolbarHidden() {

    }

    protected void onToolbarShown() {

    }

}
