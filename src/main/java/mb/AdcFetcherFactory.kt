package mb

interface AdcFetcherFactory {
    fun create(): AdcFetcher
}
