package com.bravirix.meter

/**
 * Fragments collected so far for a single loudness burst.
 */
internal data class LoudnessBurstAccum(
    val burstId: Int,
    val fragCount: Int,
    val fragments: Map<Any?, Any?>,
    var startedAtMs: Long
)
