/*
 * Starts a load for a position at once, with a null callback and the tag "preload".
 */
package ads

import com.mc.gates.ad_turbo.core.AdLoader
import model.LoadTarget

/** Loads a position ahead of the autoload delay. */
object Preloader {
    fun preload(position: String) = AdLoader.loadAd(LoadTarget.ofPosition(position), null, "preload")
}
