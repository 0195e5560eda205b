/*
 * The ordinals map the native cbtype numbers, so the constant order must stay fixed.
 */
package sdk.core;

/**
 * Kind of config a native callback reports; the ordinal is the cbtype native code sends.
 */
public enum CallbackType {
    CTYPE_AD, CTYPE_XYX, CTYPE_MM
}
