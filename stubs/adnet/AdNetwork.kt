// Stands in for the ad network SDK behind the ad core's "adnet" provider: the real networks'
// SDKs are not served and fill from their own servers. This one fills every non-empty unit code
// locally, on the main thread as an SDK's callbacks come, and shows the material
// as a view in the given container.
package adnet

import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

object AdNetwork {
    private val main = Handler(Looper.getMainLooper())
    private val seq = AtomicInteger()
    private val prices = ConcurrentHashMap<String, Int>()
    private val latencies = ConcurrentHashMap<String, Long>()

    class Material(val id: String, val unitCode: String, val title: String, val ecpm: Int)

    interface LoadListener {
        fun onLoaded(m: Material)
        fun onFailed(code: Int, msg: String)
    }

    interface ShowListener {
        fun onShown()
        fun onClicked()
        fun onClosed()
    }

    /** The price the unit's materials carry (0 when none is set). */
    fun setPrice(unitCode: String, ecpm: Int) { prices[unitCode] = ecpm }

    /** How long the network takes to answer for the unit, its fill and its impression (0 when none is set). */
    fun setLatency(unitCode: String, ms: Long) { latencies[unitCode] = ms }

    fun load(unitCode: String, listener: LoadListener) {
        main.postDelayed({
            if (unitCode.isEmpty()) listener.onFailed(204, "no fill [$unitCode]")
            else listener.onLoaded(Material("adn${seq.incrementAndGet()}", unitCode, "Ad $unitCode", prices[unitCode] ?: 0))
        }, latencies[unitCode] ?: 0L)
    }

    /** Adds the material's view to parent; a tap clicks it, a second tap closes it. */
    fun show(m: Material, parent: ViewGroup, listener: ShowListener): View {
        val view = TextView(parent.context).apply {
            text = m.title
            setBackgroundColor(Color.LTGRAY)
            tag = m.id
        }
        var clicked = false
        view.setOnClickListener {
            if (!clicked) {
                clicked = true
                listener.onClicked()
            } else {
                parent.removeView(view)
                listener.onClosed()
            }
        }
        parent.addView(view)
        main.postDelayed({ if (view.parent != null) listener.onShown() }, latencies[m.unitCode] ?: 0L)
        return view
    }
}
