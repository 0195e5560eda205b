/*
 * derive copies the parent's type, scope, start time, show flag, tag and session, and takes the
 * new unit and source. strategyType is not copied, and the copy starts unreleased while sharing
 * the parent's session and state machine.
 */
package com.mc.gates.ad_turbo.core

/** Makes the per-entry contexts of a request with several strategy entries. */
object AdMetaFactory {
    fun derive(ctx: AdCoreContext, unitId: String, sourceKey: String): AdCoreContext = AdCoreContext().also {
        it.setUnitId(unitId)
        it.setSourceKey(sourceKey)
        it.setAdType(ctx.getAdType())
        it.setReqScope(ctx.getReqScope())
        it.setStartTime(ctx.getStartTime())
        it.setShowNow(ctx.isShowNow())
        ctx.getTag()?.let(it::setTag)
        ctx.getSession()?.let(it::attachSession)
    }
}
