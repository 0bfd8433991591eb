/*
 * App-level callbacks for one ad object's lifecycle events; none of them carries arguments.
 */
package com.obvito.lib.ad;

/** 在App层监听广告的多个事件 */
public interface ESAdListener {
    void adClicked();

    void adClosed();

    void adFailed();

    void adReceived();

    void adShown();
}
