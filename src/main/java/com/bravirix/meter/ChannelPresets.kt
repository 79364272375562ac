/*
 * Looks up channel presets by id or index, or takes the first presets for a detected format.
 */
package com.bravirix.meter

object ChannelPresets {
    fun findById(id: Int): ChannelPreset? {
        return ChannelPreset.entries.firstOrNull { preset -> preset.id == id }
    }

    fun takeFirst(source: DetectedFormat): List<ChannelPreset> {
        val count = source.channelCount
        // A zero or negative count returns an empty list, since take rejects negative counts.
        if (count <= 0) {
            return emptyList()
        }
        // take stops at the number of entries if count is larger.
        return ChannelPreset.entries.take(count)
    }

    fun fromIndex(index: Int): ChannelPreset? = ChannelPreset.fromIndex(index)
}
