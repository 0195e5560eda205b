// Stand-in for the WeChat open SDK's WXAPIFactory (com.tencent.mm.opensdk). The served AAR fails JVM
// bytecode verification, so it cannot run here. This billing client answers unpaid: no WeChat app is
// installed, so a pay request comes back, the way WeChat returns to an app, as an intent to the
// app's <package>.wxapi.WXPayEntryActivity, answered with a failure (errCode -1). Only a request
// made while a test's own setAnswerPaidForTest(true) holds is answered paid (errCode 0): the answer
// is kept here under a one-time token that the intent carries, so an intent from anywhere else is
// unpaid.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class WXAPIFactory {
    private static final String EXTRA_TOKEN = "wx_stand_in_token";
    private static final String EXTRA_PREPAY_ID = "wx_stand_in_prepay_id";
    private static final Map<String, Boolean> paidByToken = new ConcurrentHashMap<>();
    private static volatile boolean answerPaid;

    /** For tests only. */
    public static void setAnswerPaidForTest(boolean paid) {
        answerPaid = paid;
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        Context app = context.getApplicationContext();
        return new IWXAPI() {
            @Override
            public boolean registerApp(String id) {
                return id != null && !id.isEmpty();
            }

            @Override
            public boolean sendReq(BaseReq req) {
                if (!(req instanceof PayReq)) return false;
                // Any PayReq goes out with its fields unchecked. The WeChat SDK's sendReq calls
                // the request's checkArgs first and returns false when it fails.
                String token = UUID.randomUUID().toString();
                paidByToken.put(token, answerPaid);
                Intent back = new Intent()
                        .setClassName(app.getPackageName(), app.getPackageName() + ".wxapi.WXPayEntryActivity")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(EXTRA_TOKEN, token)
                        .putExtra(EXTRA_PREPAY_ID, ((PayReq) req).prepayId);
                app.startActivity(back);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(EXTRA_TOKEN)) return false;
                // Each answer is used once; an unknown or reused token is unpaid.
                boolean paid = Boolean.TRUE.equals(paidByToken.remove(intent.getStringExtra(EXTRA_TOKEN)));
                PayResp resp = new PayResp();
                resp.errCode = paid ? 0 : -1;
                resp.errStr = paid ? null : "WeChat is not installed";
                resp.prepayId = intent.getStringExtra(EXTRA_PREPAY_ID);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
