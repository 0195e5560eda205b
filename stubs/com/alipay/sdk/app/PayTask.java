// Stand-in for the Alipay SDK's PayTask (com.alipay.sdk.app). Alipay is a billing client that is not
// run here. It answers unpaid: no Alipay app is installed, so payV2 returns resultStatus 4000 (order
// failed). Only a test's own call to setAnswerPaidForTest(true) makes it answer 9000 (paid).
package com.alipay.sdk.app;

import android.app.Activity;
import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static volatile boolean answerPaid;

    /** For tests only. */
    public static void setAnswerPaidForTest(boolean paid) {
        answerPaid = paid;
    }

    /**
     * The activity is ignored, whereas Alipay's PayTask uses it to open its payment screens.
     */
    public PayTask(Activity activity) {
    }

    /** Pays the signed [orderInfo]; blocks, so call it off the main thread. */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        boolean paid = answerPaid && orderInfo != null && !orderInfo.isEmpty();
        result.put("resultStatus", paid ? "9000" : "4000");
        result.put("memo", paid ? "" : "Alipay is not installed");
        result.put("result", "");
        return result;
    }
}
