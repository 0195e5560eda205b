/*
 * Keeps the providers in a concurrent map that starts with NetworkProvider. Strategies are created
 * and found through Registry, which relies on the shared AdRegistry for uniqueness by name.
 */
package app.callback

import ads.AdRegistry
import com.mc.gates.ad_turbo.core.AdCoreContext
import strategy.AdInstance
import java.util.concurrent.ConcurrentHashMap

/** The providers by source id, and the registry (holder.current()) that creates strategies over them. */
object ProviderRegistry {
    private val providers = ConcurrentHashMap<String, Provider>(mapOf(NetworkProvider.id to NetworkProvider))

    /**
     * A provider with an existing id replaces the old one.
     */
    fun register(provider: Provider) { providers[provider.id] = provider }
    /**
     * The lookup is by exact id; ProviderSelector normalizes the ids before calling.
     */
    fun find(id: String): Provider? = providers[id]

    val holder = Holder

    object Holder {
        fun current() = Registry
    }

    object Registry {
        /** Throws when a strategy of that name is already running. */
        fun createStrategy(ctx: AdCoreContext, strategyName: String, providers: List<*>, loopCount: Int): AdInstance? {
            // Items in the list that are not Providers are silently dropped.
            val instance = AdInstance(ctx, strategyName, providers.filterIsInstance<Provider>(), loopCount)
            // check throws IllegalStateException naming the strategy; the rejected instance is not
            // registered, and the first keeps running.
            check(AdRegistry.instance.add(instance)) { "has a same strategy [$strategyName]" }
            return instance
        }

        fun findStrategy(strategyName: String): AdInstance? = AdRegistry.instance.find(strategyName)
    }
}
