// Stand-in for the WeChat open SDK (com.tencent.mm.opensdk). The served AAR fails JVM bytecode
// verification, and no WeChat app is installed here; see WXAPIFactory. Called members only.
package com.tencent.mm.opensdk.constants;

public final class ConstantsAPI {
    public static final int COMMAND_PAY_BY_WX = 5;
}
