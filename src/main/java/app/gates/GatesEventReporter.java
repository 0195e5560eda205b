package app.gates;

import event.EventTracker;

/**
 * 关卡中途上报
 */
public final class GatesEventReporter {

    /**
     * Posts a fixed midway-gate event with an empty payload to EventTracker.
     */
    public static void reportGatesEvent() {
        EventTracker.getInstance().post("com.dn.vi.gates.event:middle", "");
    }
}
