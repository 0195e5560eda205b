/*
 * Lets app code ask the ad core how many ads a position has cached.
 */
package com.mc.gates.ad_api

/** The ad loader as the rest of the app sees it. */
interface AdLoaderApi {
    fun getCacheCount(position: String): Int
}
