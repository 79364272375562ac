package com.bravirix.meter

/**
 * Caches a computed list together with the inputs it was derived from.
 */
internal class MeasurementCache {
    /** Cached list. */
    var entries: List<RenderedSample> = emptyList()
        private set

    /** Cached sample count. */
    private var sampleCount = 0

    /** Cached last time. */
    private var lastTime = Double.NEGATIVE_INFINITY

    /** Cached current time. */
    private var currentTime = Double.NEGATIVE_INFINITY

    /** Cached primary window. */
    private var primaryWindow = PseudoMode.PSEUDO_MED

    /** Cached secondary window. */
    private var secondaryWindow = PseudoMode.PSEUDO_MED

    /** Cached [HostOffsets.anchorSec]. */
    private var anchorSec = Double.NaN

    /** Cached [HostOffsets.shortTerm]. */
    private var shortTerm = Double.NaN

    /** Cached [HostOffsets.pseudoMed]. */
    private var pseudoMed = Double.NaN

    /** Cached [HostOffsets.pseudoSlow]. */
    private var pseudoSlow = Double.NaN

    /** Whether [entries] currently represents valid cached data. */
    private var valid = false

    /**
     * Checks whether the cached list was stored for exactly these inputs.
     *
     * @return `true` when the cache matches the inputs; `false` otherwise.
     */
    fun matches(
        sampleCount: Int, lastTime: Double, currentTime: Double,
        primaryWindow: PseudoMode, secondaryWindow: PseudoMode, offsets: HostOffsets,
    ): Boolean = valid &&
            sampleCount == this.sampleCount &&
            lastTime == this.lastTime &&
            currentTime == this.currentTime &&
            primaryWindow == this.primaryWindow &&
            secondaryWindow == this.secondaryWindow &&
            offsets.anchorSec == this.anchorSec &&
            offsets.shortTerm == this.shortTerm &&
            offsets.pseudoMed == this.pseudoMed &&
            offsets.pseudoSlow == this.pseudoSlow

    /**
     * Stores the supplied [entries] together with the inputs they were derived from.
     */
    fun store(
        entries: List<RenderedSample>, sampleCount: Int, lastTime: Double,
        currentTime: Double, primaryWindow: PseudoMode, secondaryWindow: PseudoMode,
        offsets: HostOffsets,
    ) {
        this.entries = entries
        this.sampleCount = sampleCount
        this.lastTime = lastTime
        this.currentTime = currentTime
        this.primaryWindow = primaryWindow
        this.secondaryWindow = secondaryWindow
        this.anchorSec = offsets.anchorSec
        this.shortTerm = offsets.shortTerm
        this.pseudoMed = offsets.pseudoMed
        this.pseudoSlow = offsets.pseudoSlow
        // Set last, after every input field has been written.
        this.valid = true
    }
}
