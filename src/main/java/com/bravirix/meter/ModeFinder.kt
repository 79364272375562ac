/*
 * Looks up a MeterOption by its key; unknown names yield null.
 */
package com.bravirix.meter

internal object ModeFinder {
    fun find(name: String): MeterOption? = MeterOption.entries.firstOrNull { it.key == name }
}
