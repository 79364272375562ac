package com.bravirix.meter

import androidx.compose.runtime.snapshots.SnapshotStateList

/**
 * Moves each non-LFE channel's level and peak towards the current meter
 * reading, using the attack rate while rising and the release rate while falling.
 */
internal class LevelSmoothingJobAlt(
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
    /**
     * Same smoothing step as LevelSmoothingJob, with curveLevel shaping the target.
     */
    fun run() {
        for (i in 0 until channelList.size) {
            // The meter is read at chIndex and the levels at the list position i, so both are
            // bounded here.
            if (channelList[i].chIndex < MeterState.meters.size && i < levels.size) {
                if (channelList[i].label != "LFE") {
                    val speaker = channelList[i]
                    val meter = MeterState.meters[speaker.chIndex]
                    val inputTarget = curveLevel2(coefA, coefB, coefC, AppSettings.levelMapper().toScale(meter.inputLevelValue)).toFloat()
                    // Rising values use attack, falling or equal ones use release; e.g. 0.5 toward
                    // 0.1 at release 0.5 gives 0.3.
                    val inputRate = if (inputTarget > levels[i]) attack else release
                    levels[i] = levels[i] + (inputTarget - levels[i]) * inputRate
                    val peakTarget = curveLevel2(coefA, coefB, coefC, AppSettings.levelMapper().toScale(meter.displayLevelValue)).toFloat()
                    // peaks must be at least as long as levels, since only levels.size is checked.
                    val peakRate = if (peakTarget > peaks[i]) attackPeak else releasePeak
                    peaks[i] = peaks[i] + (peakTarget - peaks[i]) * peakRate
                }
            }
        }
    }
}
