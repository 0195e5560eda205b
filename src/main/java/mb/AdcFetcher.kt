package mb

import ad.config.AdcResult

/** Fetches the ad config; latest skips any cache. */
interface AdcFetcher {
    suspend fun load(latest: Boolean): AdcResult
}
