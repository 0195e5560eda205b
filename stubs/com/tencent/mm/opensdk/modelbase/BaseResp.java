// Stand-in for the WeChat open SDK (com.tencent.mm.opensdk). The served AAR fails JVM bytecode
// verification, and no WeChat app is installed here; see WXAPIFactory. Called members only.
package com.tencent.mm.opensdk.modelbase;

/** errCode: 0 success, -1 failure, -2 cancelled by the user. */
public abstract class BaseResp {
    public int errCode;
    public String errStr;

    public abstract int getType();
}
