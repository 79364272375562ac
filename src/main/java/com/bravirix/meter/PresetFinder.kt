/*
 * Returns the first ChannelLayout whose key equals name, else null.
 */
package com.bravirix.meter

internal object PresetFinder {
    fun find(name: String): ChannelLayout? = ChannelLayout.entries.firstOrNull { it.key == name }
}
