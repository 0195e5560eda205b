package event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.start.AdTracker;

/**
 * Posts the app's named events to the tracker and lists the app's tracked libraries.
 */
public final class EventTracker {
    private static final EventTracker INSTANCE = new EventTracker();

    public final List<Lib> libs = Collections.unmodifiableList(new ArrayList<>(
            Collections.singletonList(new Lib("com.dn.vi.gates.ad:turbo", "1.0.24"))));

    public static EventTracker getInstance() {
        return INSTANCE;
    }

    /** The event is tracked in the "sdk" scope, with data (when any) as "data". */
    public void post(String event, String data) {
        Map<String, Object> params = new HashMap<>();
        if (data != null && !data.isEmpty()) params.put("data", data);
        AdTracker.INSTANCE.trackEvent(event, "sdk", params);
    }

    public static final class Lib {
        public final String name;
        public final String version;

        public Lib(String name, String version) {
            this.name = name;
            this.version = version;
        }
    }
}
