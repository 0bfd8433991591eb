/*
 * Pays through the Alipay SDK. The order string from the server's order info goes to PayTask on a
 * worker thread, and the result map is turned into success, cancel or failure notifications back
 * on the UI thread. Each stage is also logged as a SocialPay analytics event. isAppInstalled only
 * looks for the Alipay app package, and handleOrderInfo does not check it before paying.
 */
package com.obvito.lib.opensocial.alipay;

import android.content.pm.PackageManager;

import com.alipay.sdk.app.PayTask;
import com.obvito.lib.activity.ESActivity;
import com.obvito.lib.app.ESEventAnalyses;
import com.obvito.lib.opensocial.ESSocialPay;
import com.obvito.lib.opensocial.R;
import com.obvito.lib.opensocial.SocialPayObject;
import com.obvito.lib.utils.ESThread;
import com.obvito.lib.utils.ESTimer;

import org.json.JSONObject;

import java.util.Map;

public class AliPayObject extends SocialPayObject {

    public AliPayObject(ESActivity activity) {
        super(activity, ESSocialPay.SocialPayType.Alipay);
    }

    @Override
    public String getSocialAppName() {
        return activity.getString(R.string.pay_alipay);
    }

    @Override
    public boolean isAppInstalled() {
        try {
            // A missing package throws NameNotFoundException, which becomes false.
            activity.getPackageManager().getPackageInfo("com.eg.android.AlipayGphone", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    protected void handleOrderInfo(JSONObject orderInfo) {
        final String orderString = orderInfo.optString("orderinfo");
        // PayTask blocks until the Alipay app returns, so it runs off the UI thread; the result is
        // handled back on the UI thread.
        ESThread.defaultSubThread.run(new Runnable() {
            @Override
            public void run() {
                // payV2's second argument is true, which lets the SDK show its own loading view
                // while it waits for the Alipay app.
                final Map<String, String> result = new PayTask(activity).payV2(orderString, true);
                ESTimer.post(new Runnable() {
                    @Override
                    public void run() {
                        handlePayResult(result);
                    }
                });
            }
        });
        // This Request event is logged as soon as the work is queued, before PayTask has run.
        ESEventAnalyses.event("SocialPay", "Alipay", "Request");
    }

    private void handlePayResult(Map<String, String> result) {
        String status = result.get("resultStatus");
        // 9000 = paid, 6001 = cancelled by the user; anything else is a failure.
        if ("9000".equals(status)) {
            ESEventAnalyses.event("SocialPay", "Alipay", "Success");
            notifySuccess();
        } else if ("6001".equals(status)) {
            ESEventAnalyses.event("SocialPay", "Alipay", "Cancel");
            notifyCancel();
        } else {
            ESEventAnalyses.event("SocialPay", "Alipay", "Failed");
            // The failure text joins the status and the memo with a space; a missing key appears
            // as the word null in that text.
            ESEventAnalyses.event("SocialPay", "AlipayFailed", status + " " + result.get("memo"));
            notifyFail(status + " " + result.get("memo"));
        }
    }
}
