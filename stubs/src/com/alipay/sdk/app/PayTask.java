// Stand-in for the Alipay client SDK class com.alipay.sdk.app.PayTask (the SDK is not served).
// It never takes a payment: payV2 always answers resultStatus "4000" (payment failed).
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean isShowPayLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "4000");
        result.put("result", "");
        result.put("memo", "Alipay SDK not available");
        return result;
    }
}
