/*
 * Holds only key-name constants, so every writer and reader of the same id uses one spelling.
 */
package util;

/**
 * Pref keys of the attribution ids the server hands out (groupid, planid, creativeid). Written
 * by ChannelTracker and EventReporter, read back by Utils.getGroupId()/getPlanId().
 */
public class ChannelKeys {
    public static final String GROUP_ID = "mmkv_group_id";
    public static final String PLAN_ID = "mmkv_plan_id";
    public static final String CREATIVE_ID = "mmkv_creative_id";
}
