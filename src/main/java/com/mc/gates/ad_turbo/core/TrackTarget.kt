package com.mc.gates.ad_turbo.core

import adcontext.AdContext
import admodel.AdData

/** A context reports its own fields. */
fun toTrackTarget(ctx: AdContext): AdData = ctx
