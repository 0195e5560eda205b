/*
 * Tests CallbackRegistry: register and unregister return whether the set changed, the listener
 * hears only real additions and removals, and a callback registered with an activity's lifecycle
 * is dropped when that activity is destroyed.
 */
package com.mc.gates.ad_turbo.core

import com.welletec.faceplus.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CallbackRegistryTest {
    /** Job 6: register, unregister (the listener hears only real removals), removal on ON_DESTROY. */
    @Test
    fun registerUnregisterAndRemovalOnDestroy() {
        val heard = mutableListOf<String>()
        val reg = CallbackRegistry<String>()
        reg.setListener(object : CallbackRegistry.CallbackListener<String> {
            override fun onRemoved(cb: String) { heard += "-$cb" }
            override fun onAdded(cb: String) { heard += "+$cb" }
        })
        assertTrue(reg.register("a"))
        // A second register of the same key returns false and the listener stays silent;
        // unregistering an unknown key does the same.
        assertFalse(reg.register("a"))
        assertFalse(reg.unregister("b"))
        assertTrue(reg.unregister("a"))
        val act = Robolectric.buildActivity(MainActivity::class.java).setup()
        assertTrue(reg.registerWithLifecycle("c", act.get()))
        assertEquals(setOf("c"), reg.getKeys())
        // Destroying the activity removes c without any unregister call, and the listener hears it
        // as -c.
        act.pause().stop().destroy()
        assertEquals(emptySet<String>(), reg.getKeys())
        assertEquals(listOf("+a", "-a", "+c", "-c"), heard)
    }
}
