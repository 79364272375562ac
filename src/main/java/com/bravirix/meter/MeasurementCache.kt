package com.bravirix.meter

/**
 * Caches a computed list together with the inputs it was derived from.
 */
internal class MeasurementCache {
    /** Cached list. */
    var entries: List<RenderedSample> = emptyList()
        private set

    /** Cached channel count. */
    private var channels = 0

    /** Cached lower bound. */
    private var lowerBound = Double.NEGATIVE_INFINITY

    /** Cached upper bound. */
    private var upperBound = Double.NEGATIVE_INFINITY

    /** Cached start mode. */
    private var startMode = PseudoMode.PSEUDO_MED

    /** Cached end mode. */
    private var endMode = PseudoMode.PSEUDO_MED

    /** Cached [HostOffsets.anchorSec]. */
    private var firstValue = Double.NaN

    /** Cached [HostOffsets.shortTerm]. */
    private var secondValue = Double.NaN

    /** Cached [HostOffsets.pseudoMed]. */
    private var thirdValue = Double.NaN

    /** Cached [HostOffsets.pseudoSlow]. */
    private var fourthValue = Double.NaN

    /** Whether [entries] currently represents valid cached data. */
    private var valid = false

    /**
     * Checks whether the cached list was stored for exactly these inputs.
     *
     * @return `true` when the cache matches the inputs; `false` otherwise.
     */
    fun matches(
        channels: Int, lowerBound: Double, upperBound: Double,
        startMode: PseudoMode, endMode: PseudoMode, offsets: HostOffsets,
    ): Boolean = valid &&
            channels == this.channels &&
            lowerBound == this.lowerBound &&
            upperBound == this.upperBound &&
            startMode == this.startMode &&
            endMode == this.endMode &&
            offsets.anchorSec == this.firstValue &&
            offsets.shortTerm == this.secondValue &&
            offsets.pseudoMed == this.thirdValue &&
            offsets.pseudoSlow == this.fourthValue

    /**
     * Stores the supplied [entries] together with the inputs they were derived from.
     */
    fun store(
        entries: List<RenderedSample>, channels: Int, lowerBound: Double,
        upperBound: Double, startMode: PseudoMode, endMode: PseudoMode,
        offsets: HostOffsets,
    ) {
        this.entries = entries
        this.channels = channels
        this.lowerBound = lowerBound
        this.upperBound = upperBound
        this.startMode = startMode
        this.endMode = endMode
        this.firstValue = offsets.anchorSec
        this.secondValue = offsets.shortTerm
        this.thirdValue = offsets.pseudoMed
        this.fourthValue = offsets.pseudoSlow
        // Set last, after every input field has been written.
        this.valid = true
    }
}
