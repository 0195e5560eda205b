/*
 * Checks the auto-load controller through shared singletons. A config change is driven by
 * assigning ConfigManager.configSource, and the controller's private daemon runnable is pulled out
 * by reflection and run directly. Both tests read their results from AdCache counts and from the
 * events AdTestKit.named has recorded, so AdTestKit.config or start must run first to set up that
 * state. The first test puts the saved config source back in finally, so later tests see the
 * original config.
 */
package app.autoload

import ads.AdRegistry
import app.ad.PlaceholderAd
import cache.AdCache
import com.mc.gates.ad_turbo.core.AdTestKit
import com.mc.gates.ad_turbo.core.AdTestKit.named
import com.mc.gates.ad_turbo.core.ConfigManager
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AutoLoadStrategyCtlTest {
    /** Job 3: a new config is tracked, resets the cache, preloads, then loads each position. */
    @Test
    fun newConfigTrackedResetPreloadedAndLoaded() {
        val cfg = AdTestKit.config()
        // Captured before start so the finally block can restore the exact source object; the !!
        // relies on AdTestKit.config having filled it.
        val saved = ConfigManager.configSource.value!!
        AdTestKit.start()
        AdCache.instance.put("old", PlaceholderAd("c", "banner", "old"))
        // Copying the saved result with a preloads list makes a new config whose hash differs from
        // cfg's, and the change event reports these hashes as hash_from and hash_to.
        ConfigManager.configSource.value = saved.copy(data = saved.getData()!!.copy(preloads = listOf("pre")))
        try {
            val change = named("gates__ad_cfg_change").single()
            assertEquals(cfg.hash(), change["hash_from"])
            assertEquals(ConfigManager.configData.value!!.hash(), change["hash_to"])
            assertEquals(0, AdCache.instance.count("old"))
            assertEquals("pre", named("ad_load_interrupt").single()["ad_pos"])
            // Loading runs asynchronously, so the test polls every 500 ms until both the splash
            // and banner positions hold an ad.
            AdTestKit.waitFor(stepMs = 500) { AdCache.instance.count("splash") > 0 && AdCache.instance.count("banner") > 0 }
        } finally {
            ConfigManager.configSource.value = saved
        }
    }

    /** Rule: the daemon reloads only while the cache is under 80% of the limit (4 -> 3), and keeps the cached ads. */
    @Test
    fun daemonReloadsOnlyUnderEightyPercent() {
        AdTestKit.config()
        // Reflection reaches the private daemon field so that a single pass can run synchronously
        // instead of waiting for its schedule.
        val daemon = AutoLoadStrategyCtl::class.java.getDeclaredField("daemon")
            .apply { isAccessible = true }.get(AutoLoadStrategyCtl.instance) as Runnable
        AdRegistry.instance.reset()
        AdCache.instance.reset()
        // With a limit of 4, the 80% rule gives a threshold of 3, so three cached ads under x
        // reach it and the first run must load nothing.
        repeat(3) { AdCache.instance.put("x", PlaceholderAd("c$it", "banner", "x")) }
        daemon.run()
        assertEquals(3, AdCache.instance.count("x"))
        // Taking one ad drops the count to 2, below the threshold, so the next run starts a load.
        AdCache.instance.take("x")
        daemon.run()
        AdTestKit.waitFor(stepMs = 500) { AdCache.instance.count("banner") > 0 }
        // The reload fills the banner position and leaves the two remaining x ads in place.
        assertEquals(2, AdCache.instance.count("x"))
    }
}
