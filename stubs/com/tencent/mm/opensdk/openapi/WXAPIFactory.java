// Stand-in for the WeChat open SDK's WXAPIFactory (com.tencent.mm.opensdk). The served AAR fails JVM
// bytecode verification, so it cannot run here. This billing client answers unpaid: no WeChat app is
// installed, so a pay request comes back, the way WeChat returns to an app, as an intent to the
// app's <package>.wxapi.WXPayEntryActivity carrying a failure (errCode -1). Only a test's own call
// to setAnswerPaidForTest(true) makes it answer paid (errCode 0).
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

public final class WXAPIFactory {
    private static final String EXTRA_ERR_CODE = "wx_stand_in_err_code";
    private static final String EXTRA_ERR_STR = "wx_stand_in_err_str";
    private static final String EXTRA_PREPAY_ID = "wx_stand_in_prepay_id";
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
                boolean paid = answerPaid;
                Intent back = new Intent()
                        .setClassName(app.getPackageName(), app.getPackageName() + ".wxapi.WXPayEntryActivity")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra(EXTRA_ERR_CODE, paid ? 0 : -1)
                        .putExtra(EXTRA_ERR_STR, paid ? null : "WeChat is not installed")
                        .putExtra(EXTRA_PREPAY_ID, ((PayReq) req).prepayId);
                app.startActivity(back);
                return true;
            }

            @Override
            public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
                if (intent == null || !intent.hasExtra(EXTRA_ERR_CODE)) return false;
                PayResp resp = new PayResp();
                resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, -1);
                resp.errStr = intent.getStringExtra(EXTRA_ERR_STR);
                resp.prepayId = intent.getStringExtra(EXTRA_PREPAY_ID);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
