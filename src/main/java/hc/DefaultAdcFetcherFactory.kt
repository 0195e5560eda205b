package hc

import ad.config.fetch.AdcFetcher
import ad.config.AdcFetcherFactory

class DefaultAdcFetcherFactory : AdcFetcherFactory {
    override fun create(): ad.config.AdcFetcher = AdcFetcher()
}
