package com.bravirix.meter

internal object ModeFinder {
    /**
     * Returns null when no key matches the name exactly.
     */
    fun find(name: String): ModeOption? = ModeOption.entries.firstOrNull { it.key == name }
}
