/*
 * Builds a new ad.config.fetch.AdcFetcher on every create() call.
 */
package ad.config.fetch

import ad.config.AdcFetcherFactory

class DefaultAdcFetcherFactory : AdcFetcherFactory {
    override fun create(): ad.config.AdcFetcher = AdcFetcher()
}
