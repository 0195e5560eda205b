/*
 * Robolectric tests of the ad base classes. The first covers a PlaceholderAd's load and open
 * templates, with their state, timing, callbacks and report fields. The second covers NetworkAd's
 * final ecpm under a discount.
 */
package app.ad

import admodel.AdInfo
import admodel.AdMeta
import admodel.AdState
import adnet.AdNetwork
import android.widget.FrameLayout
import api.Ad
import api.AdStateSource
import api.OpenCallback
import com.mc.gates.ad_turbo.core.AdTestKit
import container.AdContainer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class BaseAdTest {
    /** Job 5: load and open templates move state and timing and forward to the callbacks; fillReport reports them. */
    @Test
    fun placeholderLoadAndOpenTemplates() {
        val heard = mutableListOf<String>()
        val ad = PlaceholderAd("ctx1", "banner", "home")
        // The placeholder's load returns false, after onLoadStart and then onLoadFailed with -1.
        assertFalse(ad.load(null, object : AdStateSource {
            override fun onLoadStart() { heard += "start" }
            override fun onAdLoaded(ad: Ad) { heard += "loaded" }
            override fun onLoadFailed(code: Int, msg: String) { heard += "fail $code" }
        }))
        assertEquals(AdState.LOAD_FAIL, ad.getState())
        assertEquals(-1, ad.getTiming().loadErrorCode)
        val container = AdContainer(null, FrameLayout(RuntimeEnvironment.getApplication()))
        // open also returns false, yet it calls onShowing and leaves the state SHOWING, as the
        // report shows.
        assertFalse(ad.open(AdMeta("home"), null, container, object : OpenCallback {
            override fun onShowing() { heard += "showing" }
            override fun onShowFailed(code: Int, msg: String) { heard += "show fail" }
        }))
        // Start and failure come from load, then showing from open; onShowFailed is never heard.
        assertEquals(listOf("start", "fail -1", "showing"), heard)
        val report = HashMap<String, Any>().also { ad.fillReport(it) }
        // ad_status holds the status code as a string, not a number.
        assertEquals(AdState.SHOWING.statusCode().toString(), report["ad_status"])
        assertEquals("home", report["ad_pos"])
        // The ad's first constructor argument appears in the report as gates__sid.
        assertEquals("ctx1", report["gates__sid"])
        assertEquals("placeholder", report["source_name"])
    }

    /** Rule: the final ecpm is the material's ecpm, else the expected one, after the discount. */
    @Test
    fun finalEcpmWithDiscount() {
        val info = AdInfo("c", "adnet", "home", "banner", code = "u_ecpm", expectedEcpm = 250, discount = 85)
        val ad = NetworkAd(info)
        // 250 × 85 / 100 = 212.5, and 212 shows the fraction is dropped.
        assertEquals(212, ad.getFinalEcpm())
        // Unit u_ecpm gets a material price of 400 for the next load.
        AdNetwork.setPrice("u_ecpm", 400)
        ad.load(null, object : AdStateSource {
            override fun onLoadStart() {}
            override fun onAdLoaded(ad: Ad) {}
            override fun onLoadFailed(code: Int, msg: String) {}
        })
        // The ecpm is read only after the load has finished and the ad is ready.
        AdTestKit.waitFor { ad.isReady() }
        // 400 × 85 / 100 = 340: the material price replaces the expected ecpm.
        assertEquals(340, ad.getFinalEcpm())
        // A fresh ad with expected ecpm 400 and no discount argument gets 400, so a missing
        // discount leaves the value unchanged.
        assertEquals(400, NetworkAd(AdInfo("c", "adnet", "home", "banner", code = "u_ecpm", expectedEcpm = 400)).getFinalEcpm())
    }
}
