/*
 * Base for each platform login, pay or share object. Results reach the ActionResponseListener
 * through ESTimer.post rather than directly, and each notify call first destroys the previous
 * timer. The listener is read only when the posted task runs, so a task that runs after destroy
 * finds none and reports nothing.
 */
package com.obvito.lib.opensocial;

import com.obvito.lib.activity.ESActivity;
import com.obvito.lib.app.ESApplicationHelper;
import com.obvito.lib.utils.ESTimer;

public abstract class SocialObject {
    protected final ESActivity activity;
    protected ESSocialAction.ActionResponseListener responseListener;
    private ESTimer timer;

    protected SocialObject(ESActivity activity) {
        this.activity = activity;
    }

    public abstract String getSocialAppName();

    protected void notifyCancel() {
        if (timer != null) {
            timer.destroy();
        }
        timer = ESTimer.post(new Runnable() {
            @Override
            public void run() {
                if (responseListener != null) {
                    responseListener.cancel();
                }
            }
        });
    }

    protected void notifyFail(Object error) {
        if (timer != null) {
            timer.destroy();
        }
        timer = ESTimer.post(new Runnable() {
            @Override
            public void run() {
                if (responseListener != null) {
                    responseListener.fail(error);
                }
            }
        });
    }

    protected void notifySuccess() {
        if (timer != null) {
            timer.destroy();
        }
        timer = ESTimer.post(new Runnable() {
            @Override
            public void run() {
                if (responseListener != null) {
                    responseListener.succ();
                }
            }
        });
    }

    public void destroy() {
        // Removes observers that subclasses registered under this object with the default
        // notification center.
        ESApplicationHelper.defaultNotificationCenter.removeObservers(this);
        responseListener = null;
        if (timer != null) {
            timer.destroy();
        }
    }

    public void setResponseListener(ESSocialAction.ActionResponseListener responseListener) {
        this.responseListener = responseListener;
    }
}
