/*
 * A single shared slot for the AppEventHandler, volatile so a handler set on one thread is seen on
 * others. A later set replaces it.
 */
package com.mc.gates.ad_api

import events.AppEventHandler

/** Holds the handler of the app's own events; AdAppCallback installs it during attach. */
class AppEventCenter private constructor() {
    @Volatile
    private var handler: AppEventHandler? = null

    fun setHandler(handler: AppEventHandler) {
        this.handler = handler
    }

    companion object {
        private val center = AppEventCenter()

        @JvmStatic
        fun getInstance() = center
    }
}
