/*
 * Fixes one LoudnessPoint for tOf so each rendered sample maps to a Double.
 */
package com.bravirix.meter

import com.bravirix.meter.RenderedSample

private class TOfMapper(private val stream: LoudnessPoint) : (RenderedSample) -> Double {
    override fun invoke(sample: RenderedSample): Double = tOf(stream, sample)
}
