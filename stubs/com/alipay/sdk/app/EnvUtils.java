// Stand-in for the Alipay SDK's EnvUtils (com.alipay.sdk.app): a billing client that is not run here
// (see PayTask). Holds which Alipay environment payments go to. geEnv is the SDK's own spelling.
package com.alipay.sdk.app;

public final class EnvUtils {
    public enum EnvEnum { ONLINE, SANDBOX }

    private static volatile EnvEnum env = EnvEnum.ONLINE;

    public static EnvEnum geEnv() {
        return env;
    }

    public static void setEnv(EnvEnum value) {
        env = value;
    }
}
