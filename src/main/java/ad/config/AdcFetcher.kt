/*
 * Suspends until the ad config result is ready and returns it.
 */
package ad.config

/** Fetches the ad config; latest skips any cache. */
interface AdcFetcher {
    suspend fun load(latest: Boolean): AdcResult
}
