package com.bravirix.meter

/** Which loudness reading of a histogram sample is drawn. */
enum class LoudnessPoint {
    /**
     * Declaration order fixes each entry's ordinal, so reordering changes it.
     */
    MOMENTARY,
    EBU,
    ATSC
}
