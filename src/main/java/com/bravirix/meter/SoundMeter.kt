/*
 * Turns timestamped loudness readings into a history of one-second samples, and renders that
 * history for two channels: a primary one fed by the EBU value and a secondary one fed by the ATSC
 * value. addMeasurement adds each reading, as power, to the bucket for the current second. When
 * the second changes, flushBucket averages that bucket into a Sample, inserts it in time order,
 * widens the view and trims anything older than 24 hours. computeSamples walks those samples, may
 * smooth each channel with a LoudnessIntegrator, shifts times by the host offsets and caches the
 * result until its inputs change. -200.0 marks a missing value, and averageDb and computeSamples
 * treat anything at or below -100 the same way.
 */
package com.bravirix.meter

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

object SoundMeter {
    /**
     * Kept sorted by timeSec, because computeSamples binary-searches it; flushBucket inserts in
     * order and replaceSamples appends newer live samples after the loaded ones.
     */
    val samples = mutableStateListOf<Sample>()
    var viewStart by mutableDoubleStateOf(0.0)
        private set
    var viewEnd by mutableDoubleStateOf(20.0)
        private set
    var isEnabled by mutableStateOf(false)
        private set

    /**
     * Negative means no pending run is open; it is set by the first pending reading and cleared
     * when one arrives that is not pending.
     */
    private var pendingStart = -1.0
    /**
     * Start of the left capture window. resetAccumulators does not clear it, but clearing
     * windowEnd to -1 is enough to make the left capture test fail for any non-negative time.
     */
    private var windowStart = -1.0
    var currentTime = -1.0
    var offsets: HostOffsets = HostOffsets.DEFAULT
        private set
    private var holdActive by mutableStateOf(false)

    /**
     * Time of the previous accepted reading, or -1 when the next reading must be treated as coming
     * after a gap.
     */
    private var lastTime = -1.0
    /**
     * Readings earlier than this, which is one second after a gap, flush with preStart set.
     */
    private var resumeTime = -1.0

    private val primaryFilter = LoudnessIntegrator()
    private val secondaryFilter = LoudnessIntegrator()
    /**
     * Replaced by a fresh instance in replaceSamples and reset, so computeSamples recomputes even
     * if sample count and last time happen to match.
     */
    private var cache = MeasurementCache()

    private const val MAX_HISTORY_MS = 86400 * 1000.0 // 24 hours in ms

    // 1-second accumulators for energy averaging
    private var lastBucket = -1.0
    /**
     * Sum of linear powers (from dbToPower) for the current bucket, divided by ebuCount in
     * averageDb at flush time; the ATSC and momentary pairs below work the same way.
     */
    private var ebuPowerSum = 0.0
    private var ebuCount = 0
    /**
     * Set when a left-captured reading landed in the bucket; flushBucket then writes -200.0
     * instead of reusing an older value.
     */
    private var ebuSaturated = false

    private var atscPowerSum = 0.0
    private var atscCount = 0
    private var atscSaturated = false

    private var momPowerSum = 0.0
    private var momCount = 0

    // Ends of the capture windows
    private var windowEnd = -1.0
    /**
     * Right capture stays active for readings before this time, which is pushed forward on every
     * holding reading.
     */
    private var holdEnd = -1.0

    /**
     * Start and stop both flip holdActive, so a start followed by a stop returns it to its earlier
     * value.
     */
    fun onHoldStart(buttonNumber: Int) {
        toggleHold()
    }

    fun onHoldStop(buttonNumber: Int) {
        toggleHold()
    }

    private fun toggleHold() {
        holdActive = !holdActive
    }

    /**
     * Needs at least 21 bytes, since indices 17 to 20 are read; shorter reports give the defaults.
     */
    fun parseOffsets(report: ByteArray): HostOffsets {
        if (report.size <= 20) return HostOffsets.DEFAULT

        // Bits 2..7 of byte 17 hold a signed 6-bit value in half steps
        val b17 = report[17].toInt() and 0xFF
        // Example: byte 0xFC shifts to 63, which has bit 0x20 set, so it becomes 63 - 64 = -1 and
        // an anchor of -0.5.
        val range = (b17 shr 2) and 0x3F
        val macOffset = if (range and 0x20 != 0) range - 64 else range
        val mac = macOffset * 0.5

        // The first argument becomes anchorSec. Bytes 18 to 20 convert as signed bytes, so a byte
        // of -6 gives -3.0.
        return hostOffsetsOf(
            mac,
            shortTerm = report[18].toInt() * 0.5,
            pseudoMed = report[19].toInt() * 0.5,
            pseudoSlow = report[20].toInt() * 0.5
        )
    }

    fun windowValue(mode: PseudoMode, hostOffsets: HostOffsets): Double = when (mode) {
        PseudoMode.SHORT_TERM -> hostOffsets.shortTerm
        PseudoMode.PSEUDO_MED -> hostOffsets.pseudoMed
        PseudoMode.PSEUDO_SLOW -> hostOffsets.pseudoSlow
    }

    /**
     * Inverse of averageDb, so averaging happens on energy, not on dB. Example: -20 and -30
     * average to about -22.6, not -25.
     */
    private fun dbToPower(db: Double): Double = 10.0.pow((db + 0.691) / 10.0)

    private fun averageDb(powerSum: Double, count: Int): Double {
        if (count <= 0) return -200.0
        // The 1e-30 floor keeps log10 away from zero, and results at or below -100 collapse to the
        // -200.0 marker.
        val avg = -0.691 + 10.0 * log10(max(powerSum / count, 1e-30))
        return if (avg > -100.0) avg else -200.0
    }

    private fun resetAccumulators() {
        lastBucket = -1.0
        ebuPowerSum = 0.0
        ebuCount = 0
        ebuSaturated = false
        atscPowerSum = 0.0
        atscCount = 0
        atscSaturated = false
        momPowerSum = 0.0
        momCount = 0
        // Capture windows are cleared as well, so the next pending reading opens the left one again
        pendingStart = -1.0
        windowEnd = -1.0
        holdEnd = -1.0
    }

    /**
     * Seconds of history each mode needs before the current time; computeSamples uses the larger
     * of the two to skip older samples.
     */
    private fun windowLength(mode: PseudoMode): Double = when (mode) {
        PseudoMode.SHORT_TERM -> 0.0
        PseudoMode.PSEUDO_MED -> 30.0
        PseudoMode.PSEUDO_SLOW -> 90.0
    }

    fun computeSamples(
        primaryWindow: PseudoMode,
        secondaryWindow: PseudoMode,
        hostOffsets: HostOffsets,
        currentTimeSec: Double
    ): kotlin.collections.List<RenderedSample> {
        if (samples.isEmpty()) return emptyList()

        val count = samples.size
        val lastTime = samples[count - 1].timeSec
        // A hit returns the stored list itself, not a copy.
        if (cache.matches(count, lastTime, currentTimeSec, primaryWindow, secondaryWindow, hostOffsets)) {
            return cache.entries
        }

        val primIntegrator = LoudnessIntegrator()
        val secIntegrator = LoudnessIntegrator()

        // If timeConstants gives null, the integrator keeps whatever settings it has by default.
        primaryWindow.timeConstants()?.let { (a, r) ->
            primIntegrator.setAttackMs(a); primIntegrator.setReleaseMs(r)
        }
        secondaryWindow.timeConstants()?.let { (a, r) ->
            secIntegrator.setAttackMs(a); secIntegrator.setReleaseMs(r)
        }

        val primWindowValue = windowValue(primaryWindow, hostOffsets)
        // Only the secondary channel is shifted by anchorSec as well as its mode's offset.
        val secWindowValue = hostOffsets.anchorSec + windowValue(secondaryWindow, hostOffsets)
        val maxWindowLen = max(windowLength(primaryWindow), windowLength(secondaryWindow))

        // Example: PSEUDO_MED and PSEUDO_SLOW at currentTimeSec 500 start at the first sample at
        // or after 410. With both modes SHORT_TERM the length is 0, and every sample is rendered.
        val windowStart = currentTimeSec - maxWindowLen
        val startIdx = if (maxWindowLen > 0 && windowStart > samples[0].timeSec) {
            // Binary search for the first sample at or after windowStart.
            // samples is kept sorted by timeSec.
            var lo = 0
            var hi = samples.size
            while (lo < hi) {
                val mid = (lo + hi) / 2
                if (samples[mid].timeSec < windowStart) lo = mid + 1 else hi = mid
            }
            lo
        } else {
            0
        }

        val result = ArrayList<RenderedSample>(samples.size - startIdx)

        var lastTimeForPrim = -1.0
        var lastTimeForSec = -1.0
        for (idx in startIdx until samples.size) {
            val s = samples[idx]

            val primEbu = if (primaryWindow == PseudoMode.SHORT_TERM) {
                s.rawEbuSt
            } else {
                // A step over 1.5 s, or a sample flagged gapBefore, restarts smoothing. The first
                // sample after a restart integrates with a 1 s step.
                val primGap = lastTimeForPrim >= 0 && (s.timeSec - lastTimeForPrim) > 1.5
                if (primGap || s.gapBefore) primIntegrator.reset()

                val primDt = if (lastTimeForPrim >= 0 && !primGap) s.timeSec - lastTimeForPrim else 1.0
                // Values at or below -100 bypass the integrator but still update lastTimeForPrim,
                // so the next step is measured from that skipped sample.
                if (s.rawEbuSt > -100.0) {
                    val integrated = primIntegrator.integrate(s.rawEbuSt, primDt)
                    // Non-finite or too-quiet integrator output is reported as the -200.0 marker.
                    if (!integrated.isInfinite() && !integrated.isNaN() && integrated > -100.0) integrated else -200.0
                } else -200.0
            }
            lastTimeForPrim = s.timeSec

            val atscEbu = if (secondaryWindow == PseudoMode.SHORT_TERM) {
                s.rawAtscSt
            } else {
                // Same gap and step rules as the primary channel, on the ATSC value with its own
                // integrator.
                val secGap = lastTimeForSec >= 0 && (s.timeSec - lastTimeForSec) > 1.5
                if (secGap || s.gapBefore) secIntegrator.reset()

                val secDt = if (lastTimeForSec >= 0 && !secGap) s.timeSec - lastTimeForSec else 1.0
                if (s.rawAtscSt > -100.0) {
                    val integrated = secIntegrator.integrate(s.rawAtscSt, secDt)
                    if (!integrated.isInfinite() && !integrated.isNaN() && integrated > -100.0) integrated else -200.0
                } else -200.0
            }
            lastTimeForSec = s.timeSec

            // The momentary time uses hostOffsets.momentaryOffset, while the two loudness times
            // use the per-mode offsets computed above.
            result += renderedSampleOf(
                timeSec = s.timeSec + primWindowValue,
                timeSecAtsc = s.timeSec + secWindowValue,
                leftTimeOffset = s.timeSec + hostOffsets.momentaryOffset,
                ebu = primEbu,
                atsc = atscEbu,
                mom = s.momLufs,
                gapBefore = s.gapBefore
            )
        }

        cache.store(result, count, lastTime, currentTimeSec, primaryWindow, secondaryWindow, hostOffsets)
        return result
    }

    fun addMeasurement(
        timeSec: Double,
        ebu: Float,
        ebuValid: Boolean,
        atsc: Float,
        atscValid: Boolean,
        mom: Float,
        momValid: Boolean,
        skipEbu: Boolean,
        skipAtsc: Boolean,
        isPending: Boolean,
        isHolding: Boolean,
        hostOffsets: HostOffsets
    ) {
        // Stored before any early return, so offsets and currentTime reflect even rejected
        // readings.
        offsets = hostOffsets
        currentTime = timeSec

        // Example: with shortTerm -3.0, a first pending reading at 100 opens a left capture window
        // of [103, 106).
        if (isPending && pendingStart < 0) {
            pendingStart = timeSec
            windowStart = timeSec + abs(hostOffsets.shortTerm)
            windowEnd = windowStart + abs(hostOffsets.shortTerm)
        } else if (!isPending) {
            pendingStart = -1.0
        }

        val isCapturedLeft =
            if (windowStart >= 0) timeSec >= windowStart && timeSec < windowEnd
            else false

        if (isHolding) {
            // Example: anchorSec 1.5 and a last holding reading at 200 keep right capture on for
            // readings before 201.5.
            holdEnd = timeSec + abs(hostOffsets.anchorSec)
        }
        val isCapturedRight = isHolding || (holdEnd >= 0 && timeSec < holdEnd)

        // !(timeSec >= 0) also rejects NaN. The open bucket is dropped without being flushed.
        if (!(timeSec >= 0) || (!ebuValid && !atscValid && !isCapturedLeft && !isCapturedRight)) {
            lastTime = -1.0
            resetAccumulators()
            primaryFilter.reset()
            secondaryFilter.reset()
            return
        }

        // A first reading or a jump of more than half a second restarts the buckets
        val beforeGap = lastTime < 0 || abs(timeSec - lastTime) > 0.5
        lastTime = timeSec
        // The reading that ends the gap is not accumulated; accumulation resumes with the next
        // reading that is within 0.5 s of it.
        if (beforeGap) {
            // Keep a bucket that only holds captured readings
            if (lastBucket >= 0 && (ebuSaturated || atscSaturated)) {
                flushBucket(lastBucket, false)
            }
            resumeTime = timeSec + 1.0
            resetAccumulators()
            primaryFilter.reset()
            secondaryFilter.reset()
            return
        }
        val preStart = timeSec < resumeTime

        // Clears the sums but not ebuSaturated, so a capture mark already in the bucket survives a
        // skip.
        if (skipEbu) {
            ebuPowerSum = 0.0
            ebuCount = 0
        }
        if (skipAtsc) {
            atscPowerSum = 0.0
            atscCount = 0
        }
        // Returning here leaves lastBucket unchanged, so no flush happens while both channels
        // skip.
        if (skipEbu && skipAtsc) return

        // Accumulate into 1-second buckets for energy averaging
        // Skip invalid values (infinity, NaN) — only accumulate real measurements
        val bucket = floor(timeSec)
        // Example: readings at 12.3 and 12.8 fill bucket 12, and a reading at 13.0 flushes it
        // before being added to bucket 13.
        if (lastBucket >= 0 && bucket != lastBucket) {
            // preStart comes from the reading that triggers the flush, not from the bucket being
            // flushed.
            flushBucket(lastBucket, preStart)
        }
        if (bucket != lastBucket) {
            lastBucket = bucket
        }
        if (!skipEbu) {
            if (ebuValid && !ebu.isInfinite() && !ebu.isNaN() && !isCapturedLeft) {
                ebuPowerSum += dbToPower(ebu.toDouble())
                ebuCount++
            } else if (isCapturedLeft) {
                ebuSaturated = true
            }
        }
        if (!skipAtsc) {
            if (atscValid && !atsc.isInfinite() && !atsc.isNaN() && !isCapturedRight) {
                atscPowerSum += dbToPower(atsc.toDouble())
                atscCount++
            } else if (isCapturedRight) {
                atscSaturated = true
            }
        }
        // Momentary readings are dropped during left capture but never mark the bucket saturated.
        if (momValid && !mom.isInfinite() && !mom.isNaN() && !isCapturedLeft) {
            momPowerSum += dbToPower(mom.toDouble())
            momCount++
        }
    }

    private fun flushBucket(bucket: Double, preStart: Boolean) {
        if (lastBucket < 0 || (ebuCount <= 0 && atscCount <= 0 && !ebuSaturated && !atscSaturated)) return

        // With preStart set, older samples for this second stay, and the new one is added next to
        // them.
        val replacedSample = samples.findLast { it.timeSec == bucket }
        if (!preStart) samples.removeAll { it.timeSec == bucket }

        val bucketEbu = if (ebuCount > 0) {
            averageDb(ebuPowerSum, ebuCount)
        } else if (ebuSaturated) {
            -200.0
        } else {
            // A channel with no readings and no capture keeps the value of the sample being
            // replaced, so one channel's flush does not erase the other's.
            replacedSample?.rawEbuSt ?: -200.0
        }

        val bucketAtsc = if (atscCount > 0) {
            averageDb(atscPowerSum, atscCount)
        } else if (atscSaturated) {
            -200.0
        } else {
            replacedSample?.rawAtscSt ?: -200.0
        }

        // Unlike the other two channels, momentary has no fallback to the replaced sample.
        val bucketMom = if (momCount > 0) {
            averageDb(momPowerSum, momCount)
        } else {
            -200.0
        }

        val sample = sampleOf(
            timeSec = bucket,
            rawEbuSt = bucketEbu,
            rawAtscSt = bucketAtsc,
            momLufs = bucketMom,
            gapBefore = false
        )
        // Walks back from the end, so a bucket older than the newest sample lands just after the
        // last one not newer than it.
        if (samples.isNotEmpty() && !(samples.last().timeSec <= bucket)) {
            // Insert after the last sample that is not newer than the bucket
            var insertAt = samples.size
            while (insertAt > 0 && samples[insertAt - 1].timeSec > bucket) insertAt--
            samples.add(insertAt, sample)
        } else {
            samples += sample
        }

        updateView(bucket)
        trimHistory()

        // lastBucket is left alone here; addMeasurement moves it to the new second itself.
        ebuPowerSum = 0.0
        ebuCount = 0
        ebuSaturated = false
        atscPowerSum = 0.0
        atscCount = 0
        atscSaturated = false
        momPowerSum = 0.0
        momCount = 0
    }

    fun replaceSamples(data: kotlin.collections.List<kotlin.Triple<Double, Double, Double>>) {
        if (data.isEmpty()) {
            samples.clear()
            viewStart = 0.0
            viewEnd = 20.0
            isEnabled = false
            return
        }

        var lastTimeInc = -1.0
        // Build replacement list
        val replacement = data.map { (timeSec, rawEbuSt, rawAtscSt) ->
            val gap = if (lastTimeInc < 0 || (timeSec - lastTimeInc) > 1.5) true else false
            val ebu = if (rawEbuSt.isInfinite() || rawEbuSt.isNaN()) -200.0 else rawEbuSt
            val atsc = if (rawAtscSt.isInfinite() || rawAtscSt.isNaN()) -200.0 else rawAtscSt
            lastTimeInc = timeSec

            sampleOf(
                timeSec = timeSec,
                rawEbuSt = ebu,
                rawAtscSt = atsc,
                momLufs = -200.0,
                gapBefore = gap
            )
        }

        val replacementEnd = replacement.lastOrNull()?.timeSec ?: Double.NEGATIVE_INFINITY

        // Keep live samples strictly newer than the replacement range.
        val retained = samples.filter { it.timeSec > replacementEnd }

        samples.clear()
        samples.addAll(replacement)
        samples.addAll(retained)

        primaryFilter.reset()
        secondaryFilter.reset()
        // Filters start from the last loaded values rather than empty, but only for values above
        // -100.
        replacement.lastOrNull()?.let {
            if (it.rawEbuSt > -100.0) primaryFilter.seed(it.rawEbuSt)
            if (it.rawAtscSt > -100.0) secondaryFilter.seed(it.rawAtscSt)
        }
        // With lastTime cleared, the next live reading is treated as coming after a gap and is not
        // accumulated.
        lastTime = -1.0
        resetAccumulators()
        cache = MeasurementCache()

        val first = samples.firstOrNull()
        val last = samples.lastOrNull()
        if (first != null && last != null) {
            viewStart = first.timeSec
            // viewEnd holds the right edge of the view in seconds, not a span: samples from 100
            // to 130 give max(120, 135) = 135.
            viewEnd = max(viewStart + 20.0, last.timeSec + 5.0)
            isEnabled = true
        } else {
            viewStart = 0.0
            viewEnd = 20.0
            isEnabled = false
        }
    }

    /**
     * offsets, currentTime and windowStart keep their last values.
     */
    fun reset() {
        samples.clear()
        viewStart = 0.0
        viewEnd = 20.0
        isEnabled = false
        lastTime = -1.0
        resumeTime = -1.0
        resetAccumulators()
        primaryFilter.reset()
        secondaryFilter.reset()
        cache = MeasurementCache()
    }

    private fun updateView(timeSec: Double) {
        if (!isEnabled) {
            // Example: the first flushed bucket at 100 gives a view of [100, 120]; a later bucket
            // at 130 pushes the end to 135.
            viewStart = max(0.0, timeSec)
            viewEnd = viewStart + 20.0
            isEnabled = true
        } else {
            viewStart = min(viewStart, timeSec)
            viewEnd = max(viewEnd, timeSec + 5.0)

            // Keep at most 24 hours in view
            if (viewEnd - viewStart > MAX_HISTORY_MS / 1000.0) {
                viewStart = viewEnd - MAX_HISTORY_MS / 1000.0
            }
        }
    }

    private fun trimHistory() {
        val first = samples.firstOrNull() ?: return
        val oldest = first.timeSec
        val newest = samples.lastOrNull()?.timeSec ?: return

        // Example: with samples from 0 to 86401, keepAfter is 1, so the sample at 0 is removed and
        // viewStart moves to the new first sample.
        if (newest - oldest > MAX_HISTORY_MS / 1000.0) {
            val keepAfter = newest - MAX_HISTORY_MS / 1000.0
            samples.removeAll { it.timeSec < keepAfter }
            val newFirst = samples.firstOrNull() ?: return
            viewStart = newFirst.timeSec
        }
    }
}

// Kotlin takes no named arguments on the Java constructors, so the named calls above go through these.
private fun hostOffsetsOf(anchorSec: Double, shortTerm: Double, pseudoMed: Double, pseudoSlow: Double) =
    HostOffsets(anchorSec, shortTerm, pseudoMed, pseudoSlow)

/**
 * Arguments are passed in constructor order, so the parameter order here must keep matching
 * Sample's constructor.
 */
private fun sampleOf(timeSec: Double, rawEbuSt: Double, rawAtscSt: Double, momLufs: Double, gapBefore: Boolean) =
    Sample(timeSec, rawEbuSt, rawAtscSt, momLufs, gapBefore)

/**
 * Same as sampleOf: the positional order must match RenderedSample's constructor.
 */
private fun renderedSampleOf(
    timeSec: Double, timeSecAtsc: Double, leftTimeOffset: Double, ebu: Double, atsc: Double, mom: Double, gapBefore: Boolean,
) = RenderedSample(timeSec, timeSecAtsc, leftTimeOffset, ebu, atsc, mom, gapBefore)
