/*
 * Plain settable fields describe one load request. The attached session supplies both the meta and
 * the state machine that load events go to, so a context without a session has neither.
 */
package com.mc.gates.ad_turbo.core

import ad.session.AdSession
import adcontext.AdContext
import admodel.AdMeta
import api.AdStateSource

/**
 * The context of one loadAd call: which unit and source it loads,
 * the session it belongs to, and whether it is released (the session is done with it).
 */
open class AdCoreContext : AdContext() {
    private var unitId = ""
    private var sourceKey = ""
    private var adType = ""
    private var reqScope = ""
    private var startTime = 0L
    private var showNow = false
    private var tag: String? = null
    private var session: AdSession? = null
    var strategyType = ""

    /**
     * Volatile so a release on one thread is seen by isReleased checks on another. Nothing shown
     * here sets it back to false.
     */
    @Volatile
    private var released = false

    fun setUnitId(v: String) { unitId = v }
    fun getUnitId() = unitId
    fun setSourceKey(v: String) { sourceKey = v }
    fun getSourceKey() = sourceKey
    fun setAdType(v: String) { adType = v }
    fun getAdType() = adType
    fun setReqScope(v: String) { reqScope = v }
    fun getReqScope() = reqScope
    fun setStartTime(v: Long) { startTime = v }
    fun getStartTime() = startTime
    fun setShowNow(v: Boolean) { showNow = v }
    fun isShowNow() = showNow
    fun getTag() = tag
    fun setTag(v: String) { tag = v }
    fun attachSession(s: AdSession) { session = s }
    fun getSession() = session
    fun getMeta(): AdMeta? = session?.getMeta()

    /** Where load events of this context go: its session's state machine. */
    fun getSource(): AdStateSource? = session?.getMachine()
    fun isReleased() = released
    fun release() { released = true }

    override fun fillReport(bundle: MutableMap<String, Any>): Boolean {
        // The parent's entries go in first, so this context overwrites any keys with the same
        // name. ad_pos appears only when a session with meta is attached, and the method always
        // returns true.
        super.fillReport(bundle)
        getMeta()?.let { bundle["ad_pos"] = it.position }
        bundle["ad_type"] = adType
        bundle["unit_id"] = unitId
        bundle["source_key"] = sourceKey
        bundle["req_scope"] = reqScope
        return true
    }

    /**
     * With id 7, tag a, unit u1, source s1 and scope main, this gives [ctx:7#a, u1, s1, main].
     * Without a tag the #part is left out.
     */
    override fun toString() = "[ctx:$id${tag?.let { "#$it" }.orEmpty()}, $unitId, $sourceKey, $reqScope]"
}
