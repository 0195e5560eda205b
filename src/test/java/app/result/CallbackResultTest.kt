/*
 * Checks that toMap always holds both keys, with callbackInfo mapped to null when the result is
 * built without it.
 */
package app.result

import org.junit.Assert.assertEquals
import org.junit.Test

class CallbackResultTest {
    @Test
    fun toMapHoldsBothKeys() {
        assertEquals(mapOf("success" to true, "callbackInfo" to "paid"), CallbackResult(true, "paid").toMap())
        assertEquals(mapOf("success" to false, "callbackInfo" to null), CallbackResult(false).toMap())
    }
}
