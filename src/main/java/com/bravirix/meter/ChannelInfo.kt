/*
 * Keeps one channel's meter levels as Compose state and derives them from incoming samples.
 * pushSample feeds a 60-slot ring averaged into the average level, a second 60-slot ring scanned
 * for its maximum, and a 3-entry window for the short average. It then picks the main level from
 * the settings and converts it to the current scale. submitPeak and setHoldFromLevel only ever
 * raise the peak and clip holds. The companion's onTick lowers them again, expires the auto-format
 * hold deadline and resets a channel that has been silent for about a second; init schedules this
 * tick every 50 ms.
 */
package com.bravirix.meter

import androidx.compose.runtime.State
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateOf
import kotlin.collections.ArrayDeque
import kotlin.math.floor
import kotlin.math.max

class ChannelInfo {

  // Held input level, snapped to a grid and decaying linearly
  private val _inputLevel = mutableDoubleStateOf(-80.0)
  val inputLevelValue: Double get() = _inputLevel.doubleValue
  private fun setInputLevel(value: Double) { _inputLevel.doubleValue = value }

  private val _rawPeak = mutableDoubleStateOf(-80.0)

  // Latest input sample, feeds the 60-tap peak window
  private val _sampleLevel = mutableDoubleStateOf(-80.0)
  private fun setSampleLevel(value: Double) { _sampleLevel.doubleValue = value }

  // Displayed peak hold level
  private val _displayLevel = mutableDoubleStateOf(-80.0)
  val displayLevelValue: Double get() = _displayLevel.doubleValue
  fun setDisplayLevel(value: Double) { _displayLevel.doubleValue = value }

  // Segment position, exposed clamped to 0-255
  private val _positionLevel = mutableDoubleStateOf(0.0)
  private fun setPositionLevel(value: Double) { _positionLevel.doubleValue = value }
  /**
   * Rounds and then clamps, so a smoothed value of 255.6 becomes 256 and is shown as 255.
   */
  val position: Int get() = Math.round(_positionLevel.doubleValue).toInt().coerceIn(0, 255)

  fun setPositionFromIndex(it: Int) {
    // Each index is passed through smoother before it is stored, so position follows a filtered
    // value rather than the raw index.
    setPositionLevel(smoother.smooth(it.toDouble()))
  }

  private val smoother = SmoothFilter(0.1)

  // Short-window average level in current scale units
  private val _fastAverage = mutableDoubleStateOf(-80.0)
  val fastAverageValue: Double get() = _fastAverage.doubleValue
  private fun setFastAverage(value: Double) { _fastAverage.doubleValue = value }

  // Level held while auto-format is on
  private val _mixLevel = mutableDoubleStateOf(-80.0)
  val mixLevelValue: Double get() = _mixLevel.doubleValue
  private fun setMixLevel(value: Double) { _mixLevel.doubleValue = value }

  // Main level in current scale units
  private val _peakDb = mutableDoubleStateOf(-80.0)
  val peakDbValue: Double get() = _peakDb.doubleValue
  private fun setPeakDb(value: Double) { _peakDb.doubleValue = value }

  // 60-tap average level in current scale units
  private val _averageDb = mutableDoubleStateOf(-80.0)
  val averageDbValue: Double get() = _averageDb.doubleValue
  private fun setAverageDb(value: Double) { _averageDb.doubleValue = value }

  private var _gainValue = -80.0
  val gainValue: Double get() = _gainValue
  fun setGain(value: Double) { _gainValue = value }

  private var toggleFlag = false

  private val _holdDeadline = mutableStateOf<Long?>(null)
  private fun setHoldDeadline(deadline: Long?) { _holdDeadline.value = deadline }

  private val settings = AppSettings.getInstance()

  fun submitPeak(level: Double) {
    _rawPeak.doubleValue = level
    // Only a higher level replaces the hold; onTick brings it back down by 1.25 per tick.
    if (level > peakHold) {
      peakHold = level
      setDisplayLevel(level)
    }
  }

  fun pushSample(input: Double) {
    setSampleLevel(input)
    // The average ring below is fed this held input level, while the peak ring gets the raw
    // sample.
    val peak = inputLevelValue    // current held input level
    val sample = _sampleLevel.doubleValue    // latest input sample

    // 60-tap running average
    val ringValue = peak          // new sample enters ring
    // sum starts at -4800, which is 60 × -80 for the pre-filled buffer; subtracting the evicted
    // slot before overwriting it keeps sum equal to the total of all 60 slots.
    sum -= historyBuffer[head]    // subtract the sample being evicted
    historyBuffer[head] = ringValue
    sum += ringValue
    head = (head + 1) % 60
    val avg = sum / 60.0
    // Averages below -60 snap to the -80 floor, so an average of -62 is reported as -80.
    rmsLevel = if (avg < -60.0) -80.0 else avg

    // Peak: running max, recomputed when the evicted slot held the max
    val evicted = peakBuffer[tail]
    peakBuffer[tail] = sample
    tail = (tail + 1) % 60
    // A sample at or above the max becomes the new max at once. If the overwritten slot held the
    // max, all 60 slots are rescanned; for example, evicting the only -10 leaves the next highest
    // value.
    if (sample >= maxValue) {
      maxValue = sample
    } else if (evicted >= maxValue) {
      maxValue = peakBuffer.max()
    }
    peakRawLevel = if (maxValue < -60.0) -80.0 else maxValue

    // Short average: 3-sample window
    recent.addLast(ringValue)
    // During the first calls the window holds one or two entries; size is never zero here because
    // an entry was just added.
    if (recent.size > 3) recent.removeFirst()
    val smoothAvg = recent.sum() / recent.size
    smoothedRms = if (smoothAvg < -60.0) -80.0 else smoothAvg

    // With auto-format on, the held mix level only rises for input above -45 that beats the
    // current hold. It gets a deadline of now plus peakHoldTime seconds, or none while
    // showLoudness is on.
    val newPeak = if (AppSettings.autoFormat) {
      if (input > -45.0 && input > mixLevelValue) {
        setMixLevel(input)
        setHoldDeadline(
          if (AppSettings.showLoudness) null
          else System.currentTimeMillis() + (AppSettings.peakHoldTime * 1000.0).toLong()
        )
        mixLevelValue
      } else mixLevelValue
    } else {
      when (AppSettings.meterOption) {
        MeterOption.PEAK, MeterOption.ALL -> peakRawLevel
        MeterOption.AVERAGE -> rmsLevel
      }
    }

    setPeakDb(AppSettings.meterSlabels.toScale(newPeak))
    setAverageDb(AppSettings.meterSlabels.toScale(rmsLevel))
    // The fast average changes only for the VU scale or the Mix layout on DBFS/DBU; in every other
    // case it keeps its last value.
    if (AppSettings.meterSlabels == MeterScale.VU) {
      setFastAverage(AppSettings.meterSlabels.toScale(smoothedRms))
    }
    if (AppSettings.meterMode == ChannelLayout.Mix &&
      (AppSettings.meterSlabels == MeterScale.DBFS || AppSettings.meterSlabels == MeterScale.DBU)
    ) {
      // toMixScale replaces the average already set from toScale above.
      setFastAverage(AppSettings.meterSlabels.toMixScale(smoothedRms))
      setAverageDb(AppSettings.meterSlabels.toMixScale(rmsLevel))
    }
  }

  fun reset() {
    // Display states drop to -90 while the hold variables and ring slots go back to -80. sum is
    // restored to -4800 so it matches the refilled buffers.
    setSampleLevel(-90.0)
    setDisplayLevel(-90.0)
    setMixLevel(-90.0)
    setHoldDeadline(null)
    setInputLevel(-90.0)
    setFastAverage(-90.0)
    smoothedRms = -90.0
    peakHold = -80.0
    clipHold = -80.0
    setPositionLevel(0.0)
    smoother.reset()
    for (i in 0 until 60) { historyBuffer[i] = -80.0; peakBuffer[i] = -80.0 }
    head = 0; tail = 0; sum = -4800.0; maxValue = -80.0
    recent.clear()
    rmsLevel = -90.0
    peakRawLevel = -90.0
    setPeakDb(AppSettings.meterSlabels.toScale(-90.0))
    setAverageDb(AppSettings.meterSlabels.toScale(-90.0))
    toggleFlag = !toggleFlag
  }

  fun setPeakDbFromInput(value: Double) {
    // An input of -10 gives a fast average of -30.
    setFastAverage(value - 20.0)
  }

  private var peakHold = -80.0
  private var clipHold = -80.0
  private val unitValue = 1.0
  private val decayRate = 25.0
  private val tickIntervalMs = 50L
  private val tickSeconds = 0.05
  private var idleTicks = 0.0

  /**
   * A worked case: -150 becomes 50 after the shift, is floored to the 10 grid, and 50 − 220 gives
   * -170. For -30 the shifted 170 falls to the last branch, giving -50.
   */
  fun setHoldFromLevel(value: Double) {
    val halfDbStepValue = value + 200.0
    var raw = when {
      // Snap the level onto a coarse grid
      halfDbStepValue <= -201.0 -> -210.0
      halfDbStepValue >= -200.0 && halfDbStepValue < 99.0 -> floor(halfDbStepValue / 10.0) * 10.0
      halfDbStepValue >= -99.0 && halfDbStepValue < -1.0 -> floor(value / 5.0) * 5.0
      halfDbStepValue >= 1.0 && halfDbStepValue <= 100.0 -> floor(halfDbStepValue / 2.0) * 2.0
      else -> floor(halfDbStepValue)
    }
    raw = raw - 200.0 - 20.0

    // The result is kept only if it exceeds the clip hold, which onTick then decays.
    if (raw > clipHold) {
      clipHold = raw
      setInputLevel(raw)
    }
  }

  private var tickTask: Runnable? = null
  private val scheduler = MeterTaskScheduler(UiThread.get())

  /** Stops the 50 ms tick. */
  fun stop() { tickTask?.let { scheduler.cancelTask(it) } }

  /** The tick already decays and resets a silent channel; a heartbeat frame needs no level change. */
  fun onHeartbeat() {}

  companion object {
    @JvmStatic
    public fun onTick(info: ChannelInfo) {
      // 25 × 0.05 gives 1.25 per 50 ms tick, so a hold at 0 reaches -80 after 64 ticks, or 3.2 s.
      val decayStep = info.decayRate * info.tickSeconds
      val deadline = (info._holdDeadline as State<Long?>).value as Long?
      if (deadline != null) {
        if (System.currentTimeMillis() >= deadline) {
          info.setMixLevel(-90.0)
          info.setHoldDeadline(null)
          info.setPeakDb(AppSettings.meterSlabels.toScale(-90.0))
          info.setAverageDb(AppSettings.meterSlabels.toScale(-90.0))
        }
      } else if (!AppSettings.showLoudness && info.mixLevelValue > -80.0) {
        // Start a hold deadline for the held level
        info.setHoldDeadline(System.currentTimeMillis() + (AppSettings.peakHoldTime * 1000.0).toLong())
      }
      // Linear decay toward -80 dB for the peak and clip hold levels
      if (info.peakHold > -80.0) { info.peakHold = max(info.peakHold - decayStep, -80.0); info.setDisplayLevel(info.peakHold) }
      if (info.clipHold > -80.0) { info.clipHold = max(info.clipHold - decayStep, -80.0); info.setInputLevel(info.clipHold) }
      // While showLoudness is on, the idle counter is not advanced and the channel is never
      // auto-reset.
      if (AppSettings.showLoudness) return
      // About 20 silent ticks (1 s) trigger reset. The counter is then cleared below, so a channel
      // that stays silent resets roughly once per second.
      if (info.peakHold <= -80.0 && info.clipHold <= -80.0) {
        info.idleTicks += info.tickSeconds
        if (info.idleTicks < 1.0) return
        info.reset()
      }
      info.idleTicks = 0.0
    }

    // For RepeatingTask, which runs the tick.
    @JvmStatic fun getScheduler(info: ChannelInfo): MeterTaskScheduler = info.scheduler
    /**
     * Supplies the 50 ms period that the repeating task uses.
     */
    @JvmStatic fun getTickPeriod(info: ChannelInfo): Long = info.tickIntervalMs
  }

  /**
   * head and tail both start at 0, both advance by one mod 60 on every push and are both reset
   * together, so they always hold the same index.
   */
  private var head = 0    // write index
  private var tail = 0    // peak-buffer cursor
  /**
   * This must stay equal to the sum of historyBuffer, since every push adjusts it by difference
   * rather than by re-adding all slots.
   */
  private var sum = -4800.0   // running sum for the average
  private var maxValue = -80.0  // current peak (max in buffer)

  private val historySize = 60
  private val historyBuffer = DoubleArray(60) { -80.0 }
  private val peakBuffer = DoubleArray(60) { -80.0 }
  private var rmsLevel = -80.0     // 60-tap average
  private var peakRawLevel = -80.0 // 60-tap max
  private val recent = ArrayDeque<Double>()         // last samples for the short average
  private val recentSize = 3

  private var smoothedRms = -80.0

  /**
   * init comes after every property, so scheduler and the ring buffers already exist when the
   * first tick is posted 50 ms later.
   */
  init {
    tickTask?.let { scheduler.cancelTask(it) }
    val task = RepeatingTask(this)
    tickTask = task
    scheduler.postDelayed(task, tickIntervalMs)
  }
}
