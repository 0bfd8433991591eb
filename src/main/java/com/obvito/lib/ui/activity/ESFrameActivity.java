package com.obvito.lib.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.obvito.lib.activity.ESPanelActivity;
import com.obvito.lib.ui.frame.ESFrame;

/**
 * <p>
 * Panel必须通过startActivity(Class[? extends {@link ESFrame}])来启动
 * <p>
 * ESFrame内容挂在getContentRoot()返回的容器里，若为空则使用ESFrame的rootView
 */
@Deprecated
public class ESFrameActivity extends ESPanelActivity {

    private ViewGroup contentRoot;

    @SuppressWarnings("unchecked")
    public <E extends View> E findView(int id) {
        return (E) super.findViewById(id);
    }

    @Override
    public final void finish() {
        onBeforeFinish();
        super.finish();
    }

    /**
     * ESFrame内容挂载的容器
     */
    protected ViewGroup getContentRoot() {
        return contentRoot;
    }

    public ESFrame getMainFrame() {
        return (ESFrame) getMainPanel();
    }

    protected void attachFrame(ESFrame frame) {
        // When there is no content root, the panel's own root view becomes the content root.
        setMainPanel(frame, contentRoot);
        if (contentRoot == null) {
            contentRoot = getMainPanel().getRootView();
        }
    }

    /**
     * True for the screen the launcher starts.
     */
    protected boolean isLaunchActivity() {
        return false;
    }

    /**
     * Back that no panel consumed offers the exit menu first; true means the menu took the back
     * press and the activity stays.
     */
    @Override
    protected boolean handlePanelBack() {
        return super.handlePanelBack() || showExitMenu();
    }

    /**
     * Shows the exit menu. The base screen has none and returns false, so back finishes it.
     *
     * @return true if a menu was shown
     */
    protected boolean showExitMenu() {
        return false;
    }

    /**
     * Called just before the exit menu is shown, so the screen can settle its state (the soft
     * keyboard is hidden here).
     */
    protected void prepareExitMenu() {
        hideSoftInput();
    }

    /**
     * 在finish之前调用
     */
    protected void onBeforeFinish() {

    }

    protected int getLayoutResId() {
        return 0;
    }

    public <E extends View> E findView(View root, int id) {
        return root.findViewById(id);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, since Android rejects window features requested after
        // the content is set.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        int layoutId = getLayoutResId();
        // The default 0 skips setContentView, which leaves contentRoot null until a frame is
        // attached.
        if (layoutId > 0) {
            setContentView(layoutId);
            contentRoot = getContentRoot();
        }
        String frameClassName = getIntent().getStringExtra("$Frame$");
        if (!TextUtils.isEmpty(frameClassName)) {
            try {
                // Needs a public constructor taking exactly a Context. Any failure is only
                // printed, and the activity stays without a frame.
                Object object = Class.forName(frameClassName).getConstructor(Context.class).newInstance(this);
                if (object instanceof ESFrame) {
                    attachFrame((ESFrame) object);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void startActivity(Class<? extends ESFrame> frameClass) {
        // Always launches a plain ESFrameActivity, whatever subclass calls it.
        startActivity(new Intent(getApplicationContext(), ESFrameActivity.class), frameClass);
    }

    public void startActivity(Intent intent, Class<? extends ESFrame> frameClass) {
        intent.putExtra("$Frame$", frameClass.getName());
        startActivity(intent);
    }

    public void startActivity(Intent intent, Class<? extends ESFrame> frameClass, int titleResId) {
        if (titleResId > 0) intent.putExtra("$Title$", getString(titleResId));
        startActivity(intent, frameClass);
    }

    public void startActivity(Intent intent, Class<? extends ESFrame> frameClass, String title) {
        if (!TextUtils.isEmpty(title)) intent.putExtra("$Title$", title);
        startActivity(intent, frameClass);
    }

}
