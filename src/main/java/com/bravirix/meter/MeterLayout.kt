/*
 * Maps each surround format to a meter channel layout. A format with LFE shares the layout of the
 * one without, e.g. F51 and F50 both give Surround.
 */
package com.bravirix.meter

/** Surround format: 5.0, 5.1, 7.0, 7.1. */
enum class MeterLayout(val channelLayout: ChannelLayout) {
    F50(ChannelLayout.Surround),
    F51(ChannelLayout.Surround),
    F70(ChannelLayout.Surround7),
    F71(ChannelLayout.Surround7);

    val id: String get() = name
}
