/*
 * Bundles meter scale, option, peak-hold flags, channel layout and surround format as one value.
 */
package com.bravirix.meter

data class MeterStyleSnapshot(
    val meterSlabels: MeterScale,
    val meterOption: MeterOption,
    val showPeakHold: Boolean,
    val infinitePeakHold: Boolean,
    val meterMode: ChannelLayout,
    val surroundFormat: MeterLayout,
)
