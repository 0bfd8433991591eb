/*
 * Runs the shared part of a payment. It shows a progress dialog and POSTs the caller's params to a
 * prepay URL through ESServerConnection. On success it hands the returned order JSON to the
 * subclass's handleOrderInfo; on failure it calls notifyFail. Analytics events are logged at the
 * request, at success and at failure.
 */
package com.obvito.lib.opensocial;

import android.app.ProgressDialog;

import com.obvito.lib.activity.ESActivity;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.common.connection.ESConnection;
import com.obvito.lib.common.connection.ESJsonConnection;
import com.obvito.lib.common.connection.ESServerConnection;

import org.json.JSONObject;

public abstract class SocialPayObject extends SocialObject {
    final protected ESSocialPay.SocialPayType payType;

    /**
     * The prepay request in progress; pay and destroy each destroy the previous one, so at most
     * one is kept.
     */
    private ESConnection connection;
    private ProgressDialog progressDialog;

    protected SocialPayObject(ESActivity activity, ESSocialPay.SocialPayType payType) {
        super(activity);
        this.payType = payType;
    }

    public abstract boolean isAppInstalled();

    @Override
    public void destroy() {
        if (connection != null) {
            connection.destroy();
        }

        if (progressDialog != null) {
            progressDialog.cancel();
        }

        super.destroy();
    }

    /**
     * Declared final so every payment goes through the same dialog, request and analytics steps;
     * subclasses act only in handleOrderInfo.
     */
    public final void pay(String requestPrepayUrl, JSONObject prepayParams) {
        // A second pay call replaces the earlier dialog and connection instead of stacking them.
        if (progressDialog != null) {
            progressDialog.cancel();
        }
        progressDialog = ProgressDialog.show(activity, activity.getString(R.string.pay_caption), activity.getString(R.string.getting_prepayid));

        //获取预支付订单信息
        if (connection != null) {
            connection.destroy();
        }
        connection = new ESServerConnection(requestPrepayUrl, ESConnection.HttpMethod.POST, prepayParams, new ESJsonConnection.JsonConnectionListener() {
            @Override
            public void onConnectionSuccess(JSONObject orderInfo) {
                // The dialog is dismissed in both outcomes before the result is passed on.
                progressDialog.dismiss();

                handleOrderInfo(orderInfo);
                ESEventAnalyses.event("SocialPayOrderInfo", "Success", payType.toString());
            }

            @Override
            public void onConnectionFailed(int connectionCode, boolean cancel, Exception exception) {
                progressDialog.dismiss();

                // Passes a new Exception whose message includes the connection's exception text,
                // not that exception itself.
                notifyFail(new Exception("get orderinfo error - " + exception));
                ESEventAnalyses.event("SocialPayOrderInfo", "Failed", payType.toString());

                // A second event keys the failure by pay type and records the exception text as
                // its value.
                ESEventAnalyses.event("SocialPayOrderInfo", payType.toString() + "Failed", String.valueOf(exception));
            }
        });
        // Logged just before start, so each attempt records one Request event followed by one
        // Success or Failed.
        ESEventAnalyses.event("SocialPayOrderInfo", "Request", payType.toString());
        connection.start();
    }

    protected abstract void handleOrderInfo(JSONObject orderInfo);
}
