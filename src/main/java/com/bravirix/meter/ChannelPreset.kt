package com.bravirix.meter

/** A spectrum source channel; index is the 0-based channel, id the 1-based number. */
enum class ChannelPreset {
    CH1, CH2, CH3, CH4, CH5, CH6, CH7, CH8, CH9, CH10, CH11, CH12, CH13, CH14, CH15, CH16;

    val index: Int get() = ordinal
    val id: Int get() = ordinal + 1

    fun channelIndex(): Int = index

    companion object {
        /**
         * Returns null for any index outside 0..15.
         */
        fun fromIndex(index: Int): ChannelPreset? = entries.firstOrNull { it.index == index }
    }
}
