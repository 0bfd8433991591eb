/*
 * Singleton that records ESActivity instances created after start() is called, so they can be
 * finished together and counted as a depth level. Tracking stops when finishAll runs or when
 * destruction empties the list. After that, newly created activities are ignored until start() is
 * called again.
 */
package com.obvito.lib.activity;

import java.util.ArrayList;
import java.util.List;

/**
 * 管理MainActivity之外的Activity
 *
 * <p>注意: 如果有多个MainActivity(比如: MainActivity, MainTab2Activity等)，应该在多个MainActivity的onCreate中
 * 都增加调用本类的 start() 函数
 */
public class SubLevelActivityManager {
    private static final SubLevelActivityManager INSTANCE = new SubLevelActivityManager();
    private final List<ESActivity> activities = new ArrayList<>();
    private boolean running = false;

    /** 单例模式 */
    private SubLevelActivityManager() {
    }

    public static SubLevelActivityManager getInstance() {
        return INSTANCE;
    }

    /** 通知关闭所有的activities */
    public void finishAll() {
        // Iterates from the end so the most recently opened activity is finished first. finish()
        // does not remove entries at once; removal comes later through onDestroy, so the index
        // loop is not disturbed.
        for (int i = activities.size() - 1; i >= 0; i--) {
            ESActivity activity = activities.get(i);
            activity.finish();
        }
        running = false;
    }

    /**
     * MainActivity = 0 <br>
     * DetailActivity = 1
     */
    public int getCurrentLevel() {
        // Counts only tracked activities; with the main activity calling start() and one detail
        // activity open, this returns 1.
        return activities.size();
    }

    void onActivityCreated(ESActivity activity) {
        // The contains check stops the same instance from being counted twice.
        if (running && !activities.contains(activity)) {
            activities.add(activity);
        }
    }

    void onActivityDestroyed(ESActivity activity) {
        activities.remove(activity);
        if (activities.isEmpty()) {
            running = false;
        }
    }

    /** 启动管理器(在主Activity创建时调用) */
    public void start() {
        running = true;
    }
}
