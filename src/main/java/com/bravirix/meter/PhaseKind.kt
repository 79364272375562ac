package com.bravirix.meter

/** Kind of phase link between two speakers in the surround vector view. */
enum class PhaseKind {
    /**
     * Declaration order fixes each constant's ordinal, so reordering changes ordinal values.
     */
    NORMAL,
    SURROUND_CROSS,
    HEIGHT
}
