/*
 * Activity base that hosts one main ESPanel, either as the whole content view or added to a
 * container, and forwards lifecycle and back-press events to it. attachMainPanel accepts a panel
 * only once. After that, start, resume, pause and stop reach the panel in step with the activity.
 * onDestroy dismisses the panel and removes this activity's observers from the default
 * notification center.
 */
package com.obvito.lib.activity;

import android.view.ViewGroup;

import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.panel.ESPanel;
import com.obvito.lib.utils.ESUtils;

/** 有 mainPanel 的 Activity 基类 */
public class ESPanelActivity extends ESActivity {
    private ESPanel mainPanel;

    protected boolean handlePanelBack() {
        // True only when a panel exists and its back() reports the press consumed; otherwise
        // onBackPressed falls through to the default behaviour.
        return null != mainPanel && mainPanel.back();
    }

    /** 仅用于全页面 */
    protected void setMainPanel(ESPanel panel) {
        attachMainPanel(panel, null, null);
    }

    protected void setMainPanel(ESPanel panel, ViewGroup containerView) {
        attachMainPanel(panel, containerView, null);
    }

    protected void attachMainPanel(ESPanel panel, ViewGroup containerView, ViewGroup.LayoutParams layoutParams) {
        if (null != this.mainPanel) {
            // A second attach is rejected and the first panel stays in place.
            ESUtils.debugAssert("MainPanel can only be set once!");
            return;
        }

        this.mainPanel = panel;
        if (null != containerView) {
            if (null == layoutParams) {
                containerView.addView(mainPanel.getRootView());
            } else {
                containerView.addView(mainPanel.getRootView(), layoutParams);
            }
        } else {
            // With no container, the panel's root view replaces the whole activity content.
            setContentView(mainPanel.rootView);
        }
        // load() runs only after the root view has been placed in the hierarchy.
        mainPanel.load();
    }

    public ESPanel getMainPanel() {
        return mainPanel;
    }

    @Override
    public void onBackPressed() {
        if (!handlePanelBack()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        ESPanel panel = this.mainPanel;
        if (null != panel) {
            // The field is cleared before dismiss, so handlePanelBack and the lifecycle forwarders
            // see no panel from this point on.
            this.mainPanel = null;
            panel.dismiss();
        }
        ESApplicationHelper.defaultNotificationCenter.removeObservers(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (null != mainPanel) {
            // The panel pauses and stops before the activity's own callbacks, while it starts and
            // resumes after them.
            mainPanel.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (null != mainPanel) {
            mainPanel.resume();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (null != mainPanel) {
            mainPanel.start();
        }
    }

    @Override
    protected void onStop() {
        if (null != mainPanel) {
            mainPanel.stop();
        }
        super.onStop();
    }
}
