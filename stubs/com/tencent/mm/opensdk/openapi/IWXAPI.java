// Stand-in for the WeChat open SDK (com.tencent.mm.opensdk). The served AAR fails JVM bytecode
// verification, and no WeChat app is installed here; see WXAPIFactory. Called members only.
package com.tencent.mm.opensdk.openapi;

import android.content.Intent;
import com.tencent.mm.opensdk.modelbase.BaseReq;

public interface IWXAPI {
    boolean registerApp(String appId);

    boolean sendReq(BaseReq req);

    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
