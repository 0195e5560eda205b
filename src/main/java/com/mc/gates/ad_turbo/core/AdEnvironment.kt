/*
 * Holds one Gson per environment, reached as component.gson.
 */
package com.mc.gates.ad_turbo.core

import com.google.gson.Gson

/** What the ad core runs with: its gson. */
class AdEnvironment {
    val component = Component(Gson())

    class Component(val gson: Gson)
}
