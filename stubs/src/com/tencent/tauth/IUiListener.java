// Stand-in for the QQ Connect (Tencent open) SDK (not served): reports that the QQ client is not installed.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();

    void onWarning(int code);
}
