package com.bravirix.meter

/**
 * Fragments collected so far for a single loudness burst.
 */
internal data class LoudnessBurstAccum(
    val loudnessBurstId: Int,
    val loudnessTotalFragments: Int,
    val loudnessFragments: MutableMap<Int, List<Triple<Double, Double, Double>>>,
    var loudnessBurstTime: Long
)
