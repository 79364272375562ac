/*
 * Binds a LoudnessPoint to tOf, turning any RenderedSample into a Double value.
 */
package com.bravirix.meter

import com.bravirix.meter.RenderedSample

private class TOfMapperAlt(private val stream: LoudnessPoint) : (RenderedSample) -> Double {
    override fun invoke(sample: RenderedSample): Double = tOf(stream, sample)
}
