/*
 * Defines the notification names posted through the app's notification center, plus an Observer
 * base class that hands each payload over as a typed value.
 */
package com.obvito.lib.app;

import java.util.Observable;
import java.util.Observer;

public class ESNotification {
    /**
     * 进入前台，每次进入前台会发送
     */
    static public final String APP_ENTER_FOREGROUND = "obvito.lib.common.APP_ENTER_FOREGROUND";
    /**
     * 进入后台，每次进入后台会发送
     */
    static public final String APP_ENTER_BACKGROUND = "obvito.lib.common.APP_ENTER_BACKGROUND";
    /**
     * 内存警告
     */
    static public final String LOW_MEMORY_WARNING = "obvito.lib.common.LOW_MEMORY_WARNING";
    /**
     * 第一次在当前版本启动、升级完成
     */
    static public final String APP_UPGRADE_FINISHED = "obvito.lib.common.APP_UPGRADE_FINISHED";
    /**
     * 远程任务配置文件刷新
     */
    public static final String APP_CONFIG_CHANGED = "obvito.lib.common.APP_CONFIG_CHANGED";

    /**
     * Subclasses implement received and get the payload cast to T. The cast is unchecked, so
     * whoever posts the notification must pass an object of the type the subclass expects.
     */
    static public abstract class ESObserver<T> implements Observer {

        @Override
        final public void update(Observable observable, Object data) {
            received((T) data);
        }

        abstract public void received(T data);
    }
}
