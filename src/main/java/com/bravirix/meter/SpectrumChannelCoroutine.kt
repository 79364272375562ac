/*
 * Picks a channel preset from the detected stream format, CH1 for stereo and CH3 for any other
 * known format, and returns early without touching state when the format is unknown.
 */
package com.bravirix.meter

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

internal suspend fun SpectrumChannelCoroutine(
    scope: CoroutineScope,
    state: MeterUdpClient,
    prefs: ChannelPrefs
) {
    val detected = MeterUdpClient.getDetectedFormat()
    if (detected == DetectedFormat.UNKNOWN) return

    state.setDetected(true)

    val preset = if (detected == DetectedFormat.STEREO) {
        ChannelPreset.CH1
    } else {
        ChannelPreset.CH3
    }

    ChannelPrefs.applyPreset(preset)
    // This wait is cancellable, so cancelling it leaves the preset applied but the spectrum
    // channel unchanged.
    delay(500L)
    state.setSpectrumChannel(preset.channelIndex())
}
