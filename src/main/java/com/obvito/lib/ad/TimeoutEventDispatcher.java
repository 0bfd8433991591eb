/*
 * Dispatcher that turns a fired TimeoutTask into an onTimeout call, building the event parameters
 * from the task's ad object and sub-placement.
 */
package com.obvito.lib.ad;

/** 超时的消息分发 */
class TimeoutEventDispatcher implements ESAdManager.AdEventDispatcher {
    final TimeoutTask task;

    TimeoutEventDispatcher(TimeoutTask task) {
        this.task = task;
    }

    @Override
    public void dispatch(ESAdManager.AdEventListener listener) {
        listener.onTimeout(new ESAdManager.AdEventParam(task.adObject.vendorName, task.adObject.formatName, task.adObject.placementName, task.subPlacement));
    }
}
