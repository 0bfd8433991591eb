/*
 * Runnable that ESAdObject posts when a request starts with a timeout set. If it runs, it marks
 * the ad not received, reports adFailed to the ad's listener and sends onTimeout to ESAdManager
 * listeners.
 */
package com.obvito.lib.ad;

/** 广告超时任务 */
class TimeoutTask implements Runnable {
    final ESAdObject adObject;
    final String subPlacement;

    TimeoutTask(ESAdObject adObject, String subPlacement) {
        this.adObject = adObject;
        this.subPlacement = subPlacement;
    }

    @Override
    public void run() {
        adObject.received = false;
        if (null != adObject.adListener) {
            adObject.adListener.adFailed();
        }
        // Only onTimeout is dispatched here, not onFail, so event listeners can tell timeouts from
        // vendor failures.
        ESAdManager.getInstance().dispatchEvent(new TimeoutEventDispatcher(this));
    }
}
