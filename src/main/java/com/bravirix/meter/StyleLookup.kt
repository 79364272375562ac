package com.bravirix.meter

/**
 * Matching is exact and case-sensitive on the display name; the first match wins.
 */
object StyleLookup {
    /**
     * Returns the standard whose display name equals [name], or null if none matches.
     */
    fun findStyle(name: String): LoudnessStandard? =
        LoudnessStandard.entries.firstOrNull { standard ->
            standard.displayName == name
        }
}
