/*
 * The ordinals map the native rc numbers, so the constant order must stay fixed.
 */
package sdk.core;

/**
 * Result of a native config request; the ordinal is the rc native code sends.
 */
public enum ResultCode {
    SUCCESS, FAIL_EXPIRES, FAIL_NET, FAIL_CONNECT_ERROR
}
