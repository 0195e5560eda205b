/*
 * Forwards events to the Sensors Data SDK and drops any event in the block set. Properties are
 * copied into a JSONObject and tagged with a test scope in debug mode. Ad-scoped events are
 * flushed at once.
 */
package analytics.sensors

import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import org.json.JSONObject
import events.EventSink

class SensorsEventTracker : EventSink {
    private val events = hashSetOf(
        "ad_load"
    )

    fun isBlocked(event: String): Boolean{
        return events.contains(event)
    }

    override fun mergeProps(
        props: Map<String, Any?>, staticProps: Map<String, String>
    ): Map<String, String> {
        return super.mergeProps(props, staticProps)
    }

    override fun track2(
        event: String, eventScope: String, eventType: String, props: Map<String, Any?>
    ) {

        // A blocked event returns before tracking, logging or flushing, so ad_load is never sent
        // from here.
        if(isBlocked(event)){
            return
        }

        // Empty props skip the JSON path, so the debug scope tag is added only when there is at
        // least one property.
        if (props.isEmpty()) {
            SensorsDataAPI.sharedInstance().track(event)
        } else {
            val obj = JSONObject()
            for (entry in props) {
                obj.put(entry.key, entry.value)
            }

            if(SensorsConfig.getInstance().isDebug()){
                obj.put("gates__scope", "test")
            }

            SensorsDataAPI.sharedInstance().track(event, obj)
        }

        if(SensorsConfig.getInstance().isDebug()){
            SensorsConfig.getLogger().info("send", "$event, $eventScope, ${props.size}")
        }

        // This is an exact, case-sensitive match. Any other scope leaves sending to the SDK's own
        // batching.
        if (eventScope == "ad") {
            SensorsDataAPI.sharedInstance().flush()
        }

    }
}
