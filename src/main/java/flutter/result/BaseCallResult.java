package flutter.result;

import settings.Settings;

/** One call: its arguments, whether it expects an answer, and the answer's handler. */
public abstract class BaseCallResult implements ResultHandler {
    public abstract <T> T argument(String key);

    /** A call with a true "noResult" argument expects no answer. */
    public boolean isOneWay() {
        return Boolean.TRUE.equals(argument("noResult"));
    }

    public Settings getSettings() {
        return Settings.get();
    }

    /** The call's "enabled" argument, or null without one. */
    public Boolean isEnabled() {
        return argument("enabled");
    }
}
