package com.mc.gates.manager.application

/** Priorities of the app's own callbacks; a higher value runs earlier. */
enum class CallbackPriority(val value: Int) {
    // Logging first, so the others can log; the API parts before the ads that use them.
    LOG(300), API(200), AD(100)
}
