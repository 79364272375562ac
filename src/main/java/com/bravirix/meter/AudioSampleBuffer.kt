package com.bravirix.meter

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableDoubleStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlin.math.abs

/** Rolling buffer of goniometer samples kept in Compose snapshot state. */
class AudioSampleBuffer {
    private val sampleList: SnapshotStateList<GonioSample> = mutableStateListOf()
    val samples: List<GonioSample> get() = sampleList
    var correlation by mutableDoubleStateOf(0.0)
        private set
    private var pairIndex by mutableIntStateOf(0)
    private var lastUpdateTime by mutableLongStateOf(0L)
    var updateCount by mutableIntStateOf(0)
        private set
    private var quietFrames = 0

    /** Push a new frame of samples, updating correlation and timestamp. */
    fun pushFrame(newPairIndex: Int, frameSamples: List<GonioSample>, newCorrelation: Double) {
        // An empty frame changes nothing, not even updateCount, so maxOf below never sees an empty
        // list.
        if (frameSamples.isEmpty()) return
        pairIndex = newPairIndex
        correlation = newCorrelation

        // Check for signal energy
        val currentMax = frameSamples.maxOf { maxOf(abs(it.x), abs(it.y)) }

        // A frame whose largest absolute x or y is under 0.0015 counts as quiet; correlation and
        // pairIndex are still updated above.
        if (currentMax < 0.0015f) {
            // Quiet frame: samples are not added to the buffer.
            if (quietFrames < 6) {
                quietFrames++
                updateCount = updateCount + 1
                return
            }
            updateCount = updateCount + 1
            return
        }
        // Any loud frame resets the quiet run.
        quietFrames = 0

        // Keep at most 1024 samples, dropping the oldest before each append
        for (sample in frameSamples) {
            // Drops the oldest sample first, so a 1500-sample frame leaves only its last 1024
            // samples.
            if (sampleList.size >= 1024) sampleList.removeAt(0)
            sampleList.add(sample)
        }
        // Only loud frames refresh the timestamp, so a run of quiet frames makes the buffer stale
        // after 500 ms.
        lastUpdateTime = System.currentTimeMillis()
        updateCount = updateCount + 1
    }

    /** Clears the trace, as when the scope mode or the stereo pair changes. */
    fun reset() {
        sampleList.clear()
        quietFrames = 0
    }

    /** Returns true if the buffer was never updated or not in the last 500 ms. */
    fun isStale(): Boolean {
        val age = System.currentTimeMillis() - lastUpdateTime
        // A zero timestamp means no loud frame has arrived yet.
        return lastUpdateTime == 0L || age > 500L
    }

    companion object {
        /**
         * Shared buffer created on first use.
         */
        val instance: AudioSampleBuffer by lazy { AudioSampleBuffer() }

        @JvmStatic fun getInstanceLazy(): Lazy<AudioSampleBuffer> = lazyOf(instance)
    }
}
