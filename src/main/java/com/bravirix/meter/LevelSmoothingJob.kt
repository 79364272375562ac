/*
 * Each run makes one pass over channelList and eases levels and peaks in place at list position i.
 * It reads the meter at that speaker's chIndex. Meter values go through
 * AppSettings.levelMapper().toScale and then through curveLevel2 with the three coefficients.
 */
package com.bravirix.meter

import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Moves each non-LFE channel's level and peak towards the current meter
 * reading, using the attack rate while rising and the release rate while falling.
 */
internal class LevelSmoothingJob(
    private val channelList: List<SpeakerPos>,
    private val config: MeterState,
    private val levels: SnapshotStateList<Float>,
    private val owner: AppSettings,
    private val attack: Float,
    private val release: Float,
    private val peaks: SnapshotStateList<Float>,
    private val attackPeak: Float,
    private val releasePeak: Float,
    private val coefA: Double,
    private val coefB: Double,
    private val coefC: Double,
) {
    fun run() {
        for (i in 0 until channelList.size) {
            val speaker = channelList[i]
            // LFE entries are skipped, as are speakers whose chIndex has no meter or whose list
            // position is past the end of the levels list.
            if (speaker.label != "LFE" && speaker.chIndex < MeterState.meters.size && i < levels.size) {
                val meter = MeterState.meters[speaker.chIndex]
                val inputTarget = curveLevel2(
                    coefA, coefB, coefC, AppSettings.levelMapper().toScale(meter.inputLevelValue)
                ).toFloat()
                val inputRate = if (inputTarget > levels[i]) attack else release
                // This is an exponential step: level 0.2, target 0.6 and attack 0.5 give 0.2 + 0.4
                // × 0.5 = 0.4.
                levels[i] = levels[i] + (inputTarget - levels[i]) * inputRate
                val peakTarget = curveLevel2(
                    coefA, coefB, coefC, AppSettings.levelMapper().toScale(meter.displayLevelValue)
                ).toFloat()
                val peakRate = if (peakTarget > peaks[i]) attackPeak else releasePeak
                peaks[i] = peaks[i] + (peakTarget - peaks[i]) * peakRate
            }
        }
    }
}
