package hc

import ad.config.fetch.AdcFetcher
import mb.AdcFetcherFactory

class DefaultAdcFetcherFactory : AdcFetcherFactory {
    override fun create(): mb.AdcFetcher = AdcFetcher()
}
