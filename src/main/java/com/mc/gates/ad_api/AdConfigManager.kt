/*
 * One shared instance holds the config as LiveData of a StateResult and fans AdTrackInfo events
 * out to registered listeners.
 */
package com.mc.gates.ad_api

import admodel.AdTrackInfo
import androidx.lifecycle.MutableLiveData
import config.AdConfig
import functions.Consumer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.function.Function

/** The current ad config for the app, plus the listeners of ad state changes. */
class AdConfigManager private constructor() {
    val configState = MutableLiveData<StateResult<AdConfig?>>()
    private val listeners = CopyOnWriteArrayList<Consumer<AdTrackInfo>>()

    @Volatile
    private var usidConverter: Function<String, String?>? = null

    fun usidConverter() = usidConverter

    /** The config last posted, null before the first one. */
    fun current(): AdConfig? = configState.value?.data

    fun addListener(l: Consumer<AdTrackInfo>) { listeners.add(l) }
    /**
     * Runs each listener on the caller's thread, in registration order. The copy-on-write list
     * lets listeners be added during a post.
     */
    fun post(info: AdTrackInfo) = listeners.forEach { it.accept(info) }

    /**
     * JvmName makes Java see the holder getter as holder(), and its get() always returns this same
     * manager.
     */
    companion object {
        private val INSTANCE = AdConfigManager()

        @JvmStatic
        fun getInstance() = INSTANCE

        /** The same manager behind a holder: instance.get(). */
        @get:JvmName("holder")
        val instance = java.util.function.Supplier { INSTANCE }
    }
}
