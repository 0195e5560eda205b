/*
 * Supplies an AdcFetcher; each implementation decides which one and how it is built.
 */
package ad.config

interface AdcFetcherFactory {
    fun create(): AdcFetcher
}
