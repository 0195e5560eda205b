/*
 * Callers load an ad with an AdStateSource that hears the outcome of the load, then open it into
 * an AdContainer with an OpenCallback that hears how it shows. destroy() releases it.
 */
package api

import admodel.AdData
import admodel.AdMeta
import config.AdConfig
import container.AdContainer
import listener.AdStateListener

/**
 * One ad instance from a network: it loads, then opens
 * into a container. The members with bodies are the other names callers use for the same facts.
 */
interface Ad : AdData {
    fun load(adConfig: AdConfig?, loadCallback: AdStateSource): Boolean
    fun putExtra(key: String, value: String)
    fun getCode(): String
    fun getStrategyInfo(): Pair<String, String>
    fun getExpectedEcpm(): Int
    fun getRawType(): String
    fun getSourceName(): String
    fun isAvailable(): Boolean
    fun isReady(): Boolean
    fun getEcpm(): Int
    fun getFinalEcpm(): Int
    fun onBidSuccess(price: Int): Boolean
    fun onBidFail(code: Int, subCode: Int, errMsg: String): Boolean
    fun open(adMeta: AdMeta, adConfig: AdConfig?, adContainer: AdContainer, openCallback: OpenCallback): Boolean
    fun markClosed()
    fun getAid(): String
    fun destroy()

    fun getAdId(): String = getAid()
    fun getSourceId(): String = getSourceName()
    /**
     * Builds a new SourceInfo on each call, holding only the source name.
     */
    fun sourceInfo(): SourceInfo = SourceInfo(getSourceName())

    /** The material type, from the raw ad type (AdTypes). */
    fun getType(): Int = AdTypes.code(getRawType())

    /**
     * The AdStateListener is passed where open expects an OpenCallback, so the listener hears the
     * show events.
     */
    fun show(meta: AdMeta, cfg: AdConfig?, container: AdContainer, listener: AdStateListener): Boolean =
        open(meta, cfg, container, listener)

    class SourceInfo(private val name: String) {
        fun name() = name
    }
}
