/*
 * Finds the first MeterStyle with an exactly equal label, or returns null.
 */
package com.bravirix.meter

object FirstMatchByLabel {
    fun findByLabel(label: String): MeterStyle? {
        return MeterStyle.entries.firstOrNull { style -> style.label == label }
    }
}
