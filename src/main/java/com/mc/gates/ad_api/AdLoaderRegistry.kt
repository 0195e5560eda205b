/*
 * A single shared slot for the loader, volatile so a registration is seen across threads. A later
 * register replaces the earlier loader.
 */
package com.mc.gates.ad_api

/** Holds the ad loader the ad core registered. */
class AdLoaderRegistry private constructor() {
    @Volatile
    private var loader: AdLoaderApi? = null

    fun register(api: AdLoaderApi) { loader = api }
    fun get(): AdLoaderApi? = loader

    companion object {
        private val INSTANCE = AdLoaderRegistry()
        @JvmStatic
        fun getInstance() = INSTANCE
    }
}
