// Stand-in for the OPPO/HeyTap push SDK (not served): push is reported as not supported.
package com.heytap.mcssdk.callback;

import com.heytap.mcssdk.mode.SubscribeResult;

import java.util.List;

/** Empty implementations, to override only what is needed. */
public class PushAdapter implements PushCallback {
    @Override
    public void onRegister(int code, String regId) {
    }

    @Override
    public void onUnRegister(int code) {
    }

    @Override
    public void onGetPushStatus(int code, int status) {
    }

    @Override
    public void onSetPushTime(int code, String time) {
    }

    @Override
    public void onGetNotificationStatus(int code, int status) {
    }

    @Override
    public void onSetAliases(int code, List<SubscribeResult> results) {
    }

    @Override
    public void onUnsetAliases(int code, List<SubscribeResult> results) {
    }

    @Override
    public void onSetUserAccounts(int code, List<SubscribeResult> results) {
    }

    @Override
    public void onUnsetUserAccounts(int code, List<SubscribeResult> results) {
    }

    @Override
    public void onGetUserAccounts(int code, List<SubscribeResult> results) {
    }

    @Override
    public void onSetTags(int code, List<SubscribeResult> results) {
    }

    @Override
    public void onUnsetTags(int code, List<SubscribeResult> results) {
    }

    @Override
    public void onGetTags(int code, List<SubscribeResult> results) {
    }
}
