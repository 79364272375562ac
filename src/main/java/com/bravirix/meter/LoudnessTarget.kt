package com.bravirix.meter

/** A loudness target in LUFS with a display label. */
internal data class LoudnessTarget(val lufs: Double, val label: String)
