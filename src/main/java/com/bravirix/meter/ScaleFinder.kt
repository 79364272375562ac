/*
 * Maps a MeterScale key back to its entry, or null if unmatched.
 */
package com.bravirix.meter

internal object ScaleFinder {
    fun find(name: String): MeterScale? = MeterScale.entries.firstOrNull { it.key == name }
}
