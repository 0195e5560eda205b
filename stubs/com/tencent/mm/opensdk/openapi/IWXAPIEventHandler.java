// Stand-in for the WeChat open SDK (com.tencent.mm.opensdk). The served AAR fails JVM bytecode
// verification, and no WeChat app is installed here; see WXAPIFactory. Called members only.
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {
    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
