/*
 * Reads one event rule from a JSONObject through JsonUtils, passing an empty string or 0 as each
 * default. parse returns true only when event ends up non-empty, so a rule without an event name
 * is reported unusable while its other fields are still filled.
 */
package app.sdk;

import android.text.TextUtils;

import util.JsonUtils;

import org.json.JSONObject;

/**
 * One event rule read from JSON; only the fields with getters are read.
 */
public class EventConfig {

    private int eventType;

    private String event;

    private int times;

    private int loop;

    private int timeType;

    private String eventId;

    public String getEvent(){
        return event;
    }
    public String getEventId(){
        return eventId;
    }
    public int getEventType() {
        return eventType;
    }

    public int getLoop(){
        return this.loop;
    }
    public int getTimeType(){
        return this.timeType;
    }
    public int getTimes(){
        return times;
    }

    public boolean parse(JSONObject eventJson) {
        event = JsonUtils.getString(eventJson,"event","");
        eventType = JsonUtils.getInt(eventJson,"eventType",0);
        times = JsonUtils.getInt(eventJson,"times",0);
        loop = JsonUtils.getInt(eventJson,"loop",0);
        timeType = JsonUtils.getInt(eventJson,"timeType",0);
        // The JSON key is lowercase eventid.
        eventId = JsonUtils.getString(eventJson,"eventid","");
        return !TextUtils.isEmpty(event);
    }

}
