package com.bravirix.meter

/** Integration window of a histogram line: short-term, 30 s, 90 s. */
enum class PseudoMode(val label: String) {
    SHORT_TERM("3s"),
    PSEUDO_MED("30s"),
    PSEUDO_SLOW("90s");

    /**
     * Wraps from PSEUDO_SLOW back to SHORT_TERM.
     */
    fun next(): PseudoMode = entries[(ordinal + 1) % entries.size]
    /**
     * The key is the ordinal, so reordering the entries changes every key.
     */
    fun key(): Int = ordinal

    /** Attack and release of the integrator; null keeps its defaults. */
    fun timeConstants(): Pair<Double, Double>? = when (this) {
        SHORT_TERM -> null
        PSEUDO_MED -> 10.0 to 30.0
        PSEUDO_SLOW -> 30.0 to 90.0
    }
}
