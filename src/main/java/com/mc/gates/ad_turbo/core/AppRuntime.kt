/*
 * Forwards to AdCoroutines and AppContext on every read and caches nothing.
 */
package com.mc.gates.ad_turbo.core

import android.content.Context
import com.mc.gates.ad_api.AppContext

/** The app's context and the device's ids, as the ad config request reads them. */
object AppRuntime {
    val context: Context get() = AdCoroutines.getContext()

    fun deviceInfo() = DeviceInfo

    object DeviceInfo {
        private val app get() = AppContext.getInstance()
        fun pid() = app.getConfig().pid
        fun appid() = app.getConfig().appId
        fun chaId() = app.getConfig().channelId
        /**
         * Here lsn is the Android id from AppContext, while AppContext.Source.lsn reads
         * DeviceInfo's lsn.
         */
        fun lsn() = app.getAndroidId()
        fun imei() = app.getImei()
        val oaid get() = app.getOaid()
    }
}
