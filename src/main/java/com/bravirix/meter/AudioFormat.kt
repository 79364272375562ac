package com.bravirix.meter

/** Speaker set of the surround vector view. */
enum class AudioFormat {
    /**
     * Entries run from the fewest speakers to the most: 5.1, 7.1, then Atmos.
     */
    SURROUND5_1,
    SURROUND7_1,
    ATMOS
}
