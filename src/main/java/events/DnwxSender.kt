package events

import app.sdk.TrackerManager

/** Sends dnwx ad-state events to the event destinations, with the common params, and to the reyun trackers. */
class DnwxSender private constructor() {
    fun send(ev: String, params: HashMap<String, String>) {
        val all = HashMap<String, Any?>(Params.instance.get().all())
        all.putAll(params)
        EventSink.instance.track2(ev, "dnwx", "ad", all)
        TrackerManager.obtain().event(ev, params)
    }

    companion object {
        val instance = DnwxSender()
    }
}
