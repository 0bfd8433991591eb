/*
 * Forms a tree of panels: each panel owns a root view, a list of children and lifecycle flags
 * driven by load, start, resume, pause, stop and destroy. addChild attaches a child's view, gives
 * it the parent's notification center, loads it and brings it to the parent's current state. Start
 * and resume run the panel's own hook and runnables before its children, while pause and stop
 * reach the children first. Back presses are offered to the newest child first. dismiss goes
 * through the parent, finishes the activity for the main panel, or destroys the panel. destroy
 * releases observers, timers, children and the root view.
 */
package com.obvito.lib.panel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.obvito.lib.activity.ESPanelActivity;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.app.ESNotificationCenter;
import com.obvito.lib.utils.ESThread;
import com.obvito.lib.utils.ESTimer;
import com.obvito.lib.utils.ESUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Observer;

public class ESPanel {

  private Runnable destroyListener;
  private boolean destroyed;
  /**
   * Set by addChildHierarchically; such a panel's root view is neither attached by addChild nor
   * detached by destroy.
   */
  private boolean hierarchical;
  /**
   * Set once by load and never cleared; isLoad also checks destroyed.
   */
  private boolean loaded;
  private boolean resumed;
  private boolean started;

  public final ViewGroup rootView;
  /**
   * Defaults to the application-wide center and is replaced by the parent's center in addChild;
   * every use checks for null.
   */
  public ESNotificationCenter observerCenter = ESApplicationHelper.defaultNotificationCenter;
  /**
   * Kept in order of addition; back and destroy walk it from the end.
   */
  final ArrayList<ESPanel> childPanels = new ArrayList<>();
  ESPanel parentPanel;

  private final ArrayList<ESTimer> timers = new ArrayList<>();

  protected BackActionType backActionType = BackActionType.NOT_DEAL;
  private final List<Runnable> startRunnables = new ArrayList<Runnable>();
  private final List<Runnable> resumeRunnables = new ArrayList<Runnable>();
  private final List<Runnable> pauseRunnables = new ArrayList<Runnable>();
  private final List<Runnable> stopRunnables = new ArrayList<Runnable>();

  public ESPanel(Context context, int rootViewId) {
    rootView = (ViewGroup) LayoutInflater.from(context).inflate(rootViewId, null);
    // A clickable root consumes touches on the panel's empty areas instead of letting them reach
    // the views beneath.
    rootView.setClickable(true);
  }

  public ESPanel(ViewGroup rootView) {
    this.rootView = rootView;
    rootView.setClickable(true);
  }

  public ESPanel(Context context) {
    this(new RelativeLayout(context));
  }

  public ESPanel(ViewGroup viewGroup, int rootViewId) {
    LayoutInflater.from(viewGroup.getContext()).inflate(rootViewId, viewGroup);
    // Inflating with a parent attaches the new layout to viewGroup and returns viewGroup itself,
    // so the new root is taken as its last child.
    rootView = (ViewGroup) viewGroup.getChildAt(viewGroup.getChildCount() - 1);
    rootView.setClickable(true);
  }

  public void addChild(ESPanel childPanel) {
    addChild(childPanel, rootView, -1);
  }

  public void addChild(ESPanel childPanel, int index) {
    addChild(childPanel, rootView, index);
  }

  public void addChild(ESPanel childPanel, ViewGroup.LayoutParams layoutParams) {
    addChild(childPanel, rootView, -1, layoutParams);
  }

  public void addChild(ESPanel childPanel, int index, ViewGroup.LayoutParams layoutParams) {
    addChild(childPanel, rootView, index, layoutParams);
  }

  public void addChild(ESPanel childPanel, ViewGroup root) {
    addChild(childPanel, root, -1, null);
  }

  public void addChild(ESPanel childPanel, ViewGroup root, int index) {
    addChild(childPanel, root, index, null);
  }

  public void addChild(ESPanel childPanel, ViewGroup root, ViewGroup.LayoutParams layoutParams) {
    addChild(childPanel, root, -1, layoutParams);
  }

  /**
   * An index of -1 appends the view.
   */
  public void addChild(ESPanel childPanel, ViewGroup root, int index, ViewGroup.LayoutParams layoutParams) {
    childPanels.add(childPanel);
    childPanel.parentPanel = this;
    // 防止添加子Panel时已经添加过rootView，或者子Panel需要自己主动控制添加操作的情况。
    if (childPanel.getRootView().getParent() == null && !childPanel.hierarchical) {
      if (layoutParams == null) {
        root.addView(childPanel.getRootView(), index);
      } else {
        root.addView(childPanel.getRootView(), index, layoutParams);
      }
    }
    // Replaces any center set on the child earlier.
    childPanel.observerCenter = observerCenter;
    // load runs onLoad only once, so re-adding an already loaded panel does not run it again.
    childPanel.load();
    // Once the parent is loaded, isStart/isStop and isResume/isPause are opposites, so the child
    // ends up in the parent's exact state; an unloaded parent triggers none of these calls.
    if (this.isStart()) {
      childPanel.start();
    }
    if (this.isResume()) {
      childPanel.resume();
    }
    if (this.isPause()) {
      childPanel.pause();
    }
    if (this.isStop()) {
      childPanel.stop();
    }
  }

  public void addChildHierarchically(ESPanel childPanel) {
    // The flag must be set before addChild so that its attach check skips this panel's root view.
    childPanel.hierarchical = true;
    addChild(childPanel);
  }

  public void addObserver(String notification, Observer observer) {
    if (observerCenter != null) {
      observerCenter.addObserver(this, notification, observer);
    }
  }

  public void addPauseRunnable(Runnable runnable) {
    pauseRunnables.add(runnable);
  }

  public void addResumeRunnable(Runnable runnable) {
    resumeRunnables.add(runnable);
  }

  public void addStartRunnable(Runnable runnable) {
    startRunnables.add(runnable);
  }

  public void addStopRunnable(Runnable runnable) {
    stopRunnables.add(runnable);
  }

  public void asyncRunInSubThread(final Runnable subThreadTask, final Runnable mainThreadTask) {
    ESThread.defaultSubThread.asyncRun(new Runnable() {
      @Override
      public void run() {
        // Each task is skipped if the panel has been destroyed by the time that task runs.
        if (!isDestroy()) {
          subThreadTask.run();
        }
      }
    }, new Runnable() {
      @Override
      public void run() {
        if (!isDestroy()) {
          mainThreadTask.run();
        }
      }
    });
  }

  /**
   * 返回panel是否处理back按键操作。<br>
   * 如果当前panel的children有panel返回true表示处理了back按键操作，并不会再上传这个消息到Activity。
   */
  public boolean back() {
    // Children are tried newest first; the first child that handles back, or whose type is
    // DISMISS, ends the search, and a DISMISS child is removed. Otherwise back counts as handled
    // only when this panel is DISABLED.
    int panelCount = childPanels.size();
    for (int i = panelCount - 1; i >= 0; i--) {
      ESPanel childPanel = childPanels.get(i);
      if (childPanel.back()) {
        return true;
      } else if (childPanel.backActionType == BackActionType.DISMISS) {
        removeChild(childPanel);// 子BackActionMode为Dismiss，会自动调用dismiss。
        return true;
      }
    }
    return backActionType == BackActionType.DISABLED;
  }

  /**
   * Marks the panel destroyed before anything else, but does not call pause or stop; removeChild
   * does that before calling destroy.
   */
  protected void destroy() {
    destroyed = true;
    if (destroyListener != null) {
      destroyListener.run();
    }
    ESNotificationCenter notificationCenter = ESApplicationHelper.defaultNotificationCenter;
    // Observers are removed from the default center and also from this panel's own center when it
    // is a different one.
    notificationCenter.removeObservers(this);
    if (observerCenter != null && observerCenter != notificationCenter) {
      observerCenter.removeObservers(this);
    }
    for (ESTimer timer : timers) {
      timer.destroy();
    }
    timers.clear();
    // Counts down because each child's destroy removes that child from this list.
    for (int i = childPanels.size() - 1; i >= 0; i--) {
      ESPanel sub = childPanels.get(i);
      sub.destroy();
    }
    ViewGroup parent = (ViewGroup) getRootView().getParent();
    if (parent != null) {
      if (!hierarchical) {
        parent.removeView(getRootView());
      }
    }
    if (this.parentPanel != null) {
      // removeChild would pause, stop and destroy this panel a second time.
      this.parentPanel.childPanels.remove(this);// 不要调用removeChild方法。
      this.parentPanel = null;
    }
  }

  public void dismiss() {
    // Does nothing unless the panel is loaded and not yet destroyed.
    if (!isLoad() || isDestroy()) return;
    if (parentPanel != null) {
      parentPanel.removeChild(this);
    } else {
      // getActivity casts the root view's context, so that context must be an ESPanelActivity.
      if (this == getActivity().getMainPanel()) {
        getActivity().finish();
      } else {
        destroy();
      }
    }
  }

  public <E extends View> E findViewById(int resId) {
    return getRootView().findViewById(resId);
  }

  public <E extends View> E findViewById(View root, int resId) {
    return root.findViewById(resId);
  }

  /**
   * Overridable; the start, resume, pause and stop recursion uses this list, while back and
   * destroy use childPanels directly.
   */
  protected ArrayList<ESPanel> getActiveChildPanels() {
    return childPanels;
  }

  public <E extends ESPanelActivity> E getActivity() {
    return (E) getContext();
  }

  public ArrayList<ESPanel> getChildPanels() {
    return childPanels;
  }

  public Context getContext() {
    return getRootView().getContext();
  }

  public ESPanel getParentPanel() {
    return parentPanel;
  }

  public <E extends ViewGroup> E getRootView() {
    return (E) rootView;
  }

  public final boolean isDestroy() {
    return destroyed;
  }

  public final boolean isLoad() {
    // Returns false after destroy even though loaded stays true.
    return loaded && !destroyed;
  }

  public final boolean isPause() {
    // Both this and isStop need loaded, so a panel that has not been loaded is neither paused nor
    // stopped.
    return loaded && !resumed;
  }

  public final boolean isResume() {
    return resumed;
  }

  public final boolean isStart() {
    return started;
  }

  public final boolean isStop() {
    return loaded && !started;
  }

  public boolean isVisible() {
    return getRootView().getVisibility() == View.VISIBLE;
  }

  public final void load() {
    if (!loaded) {
      loaded = true;
      onLoad();
    }
  }

  public void notifyOnMainThread(String notification) {
    if (observerCenter != null) {
      observerCenter.notifyOnMainThread(notification);
    }
  }

  public void notifyOnMainThread(String notification, Object info) {
    if (observerCenter != null) {
      observerCenter.notifyOnMainThread(notification, info);
    }
  }

  protected void onLoad() {
  }

  protected void onPause() {
  }

  protected void onResume() {
  }

  protected void onStart() {
  }

  protected void onStop() {
  }

  public final void pause() {
    // Not guarded by the current state. Children are iterated over a copy so that callbacks may
    // add or remove panels safely.
    resumed = false;
    for (ESPanel sub : new ArrayList<>(getActiveChildPanels())) {
      sub.pause();
    }
    onPause();
    for (Runnable runnable : new ArrayList<>(pauseRunnables)) {
      runnable.run();
    }
  }

  public void post(Runnable runnable) {
    post(runnable, 0);
  }

  public void post(final Runnable runnable, int delay) {
    // Does nothing after destroy; timers still pending when the panel is destroyed are destroyed
    // along with it.
    if (isDestroy()) return;
    // The one-element array lets the callback remove its own timer from timers, because the timer
    // is only assigned after ESTimer.post returns.
    final ESTimer[] posted = new ESTimer[1];
    ESTimer timer = ESTimer.post(new Runnable() {
      @Override
      public void run() {
        timers.remove(posted[0]);
        runnable.run();
      }
    }, delay);
    posted[0] = timer;
    timers.add(timer);
  }

  public void removeChild(ESPanel childPanel) {
    ESPanel parentPanel = childPanel.parentPanel;
    // The panel must be this panel's direct child; otherwise it is reported through debugAssert
    // and left untouched.
    if (parentPanel != this) {
      ESUtils.debugAssert("The subpanel [" + childPanel + "] has not added to parent panel [" + this + "]");
      return;
    }
    // The child is paused and then stopped only as needed, so its hooks run in reverse lifecycle
    // order before destroy.
    if (childPanel.isResume()) {
      childPanel.pause();
    }
    if (childPanel.isStart()) {
      childPanel.stop();
    }
    childPanels.remove(childPanel);
    childPanel.destroy();
  }

  public void removeObserver(Observer observer) {
    if (observerCenter != null) {
      observerCenter.removeObserver(observer);
    }
  }

  public void removeObservers() {
    if (observerCenter != null) {
      observerCenter.removeObservers(this);
    }
  }

  public void removeObservers(String notification) {
    if (observerCenter != null) {
      observerCenter.removeObservers(this, notification);
    }
  }

  public void removePauseRunnable(Runnable runnable) {
    pauseRunnables.remove(runnable);
  }

  public void removeResumeRunnable(Runnable runnable) {
    resumeRunnables.remove(runnable);
  }

  public void removeStartRunnable(Runnable runnable) {
    startRunnables.remove(runnable);
  }

  public void removeStopRunnable(Runnable runnable) {
    stopRunnables.remove(runnable);
  }

  public final void resume() {
    // The panel's own hook and runnables run before its children's, the reverse of pause.
    resumed = true;
    onResume();
    for (Runnable runnable : new ArrayList<>(resumeRunnables)) {
      runnable.run();
    }
    for (ESPanel sub : new ArrayList<>(getActiveChildPanels())) {
      sub.resume();
    }
  }

  public void setBackActionType(BackActionType actionType) {
    this.backActionType = actionType;
  }

  public void setOnClickListener(int resId, View.OnClickListener lis) {
    ESUtils.setOnClickListener(getRootView().findViewById(resId), lis);
  }

  public void setOnClickListener(View v, View.OnClickListener lis) {
    ESUtils.setOnClickListener(v, lis);
  }

  public void setOnClickListener(View.OnClickListener lis) {
    setOnClickListener(getRootView(), lis);
  }

  public void setOnDestroyListener(Runnable onDestroyListener) {
    this.destroyListener = onDestroyListener;
  }

  public final void start() {
    started = true;
    onStart();
    for (Runnable runnable : new ArrayList<>(startRunnables)) {
      runnable.run();
    }
    for (ESPanel sub : new ArrayList<>(getActiveChildPanels())) {
      sub.start();
    }
  }

  public final void stop() {
    started = false;
    for (ESPanel sub : new ArrayList<>(getActiveChildPanels())) {
      sub.stop();
    }
    onStop();
    for (Runnable runnable : new ArrayList<>(stopRunnables)) {
      runnable.run();
    }
  }

  /**
   * back() acts on DISMISS from the parent panel, while DISABLED and NOT_DEAL decide what the
   * panel itself returns.
   */
  public enum BackActionType {
    NOT_DEAL, // Panel不处理back按键回调，回调会上传到Activity处理
    DISMISS, // Panel自动调用自己的dismiss方法，不会回调到Activity
    DISABLED, // Panel并不处理back按键回调，但会标记back操作是已经结束了
  }

}
