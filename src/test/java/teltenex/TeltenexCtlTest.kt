/*
 * Checks that TeltenexCtl asks the attribution server for a uuid once and stores it with its
 * source data. It must also hand the uuid to the Sensors Analytics SDK as the distinct id and
 * build its report from the stored values. A PayServer answers for host attributionHost, and the
 * uuid is cleared before and after each test so no stored value skips the request.
 */
package teltenex

import android.os.Build
import com.sensorsdata.analytics.android.sdk.SensorsDataAPI
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowBuild
import pay.PayServer
import pay.waitFor

@RunWith(RobolectricTestRunner::class)
class TeltenexCtlTest {
    private lateinit var api: PayServer

    @Before
    fun start() {
        api = PayServer("attributionHost")
        TeltenexCtl.setUuid("")
    }

    @After
    fun stop() {
        TeltenexCtl.setUuid("")
        api.close()
    }

    @Test
    fun attachUuidAsksOnceStoresBindsAndPublishes() {
        api.answers["/ascribe/uuid"] = """{"uuid":"u-42","type":"oaid","data":{"natural":false,"platform":"toutiao",
            "callbackUrl":"https://cb.test/c","cid":"cid-7","dataCampaignId":"camp-1","ip":"10.0.0.1"}}"""
        // Waits up to 15 s until sharedInstance returns SensorsDataAPI itself rather than a
        // subclass, because the distinct id checked below is read from that instance.
        assertTrue(waitFor(15000) { SensorsDataAPI.sharedInstance().javaClass == SensorsDataAPI::class.java })
        SensorsDataAPI.sharedInstance().logout() // the SDK instance outlives a test class here; on a fresh install no user is logged in
        TeltenexCtl.attachUuid()
        assertTrue(waitFor { TeltenexCtl.getTeltenexIdFlow().value == "u-42" })
        // The first recorded request is the uuid request; its JSON body carries the app id and the
        // device model.
        val sent = JSONObject(api.server.takeRequest().body.readUtf8())
        assertEquals("10086" to Build.MODEL, sent.getString("appId") to sent.getString("model"))
        assertEquals("u-42" to "toutiao", TeltenexCtl.getUuid() to TeltenexCtl.getSourcePlat())
        assertEquals("cid-7", JSONObject(TeltenexCtl.getSourceData()).getString("cid"))
        assertTrue(waitFor(15000) { SensorsDataAPI.sharedInstance().distinctId == "u-42" })

        // The stored uuid is reused without asking again.
        val asked = api.server.requestCount
        TeltenexCtl.attachUuid()
        // Waits 300 ms on a condition that never holds, giving any second request time to arrive
        // before the count is compared.
        waitFor(300) { false }
        assertEquals(asked, api.server.requestCount)

        // The report comes from the stored data (callback URL and model as attachUuid sends them).
        ShadowBuild.setModel("model-9") // Robolectric's model equals its manufacturer
        val report = TeltenexCtl.buildReport()
        // phoneModel is compared with Build.MODEL after the change, so the report must read the
        // model when it is built.
        assertEquals(listOf("https://cb.test/c", "camp-1", Build.MODEL, "u-42", "toutiao", "10086"),
            listOf(report.dataCallbackUrl, report.dataCampaignId, report.phoneModel, report.uuid, report.promotionPlatform, report.appId))
    }
}
