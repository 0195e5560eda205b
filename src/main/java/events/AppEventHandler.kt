package events

import app.start.AdTracker

/** Handles the app's own events (AppEventCenter): each is tracked in the "app" scope. */
class AppEventHandler {
    fun handle(event: String, params: Map<String, Any>) = AdTracker.trackEvent(event, "app", params)
}
