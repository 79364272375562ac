/*
 * Fixes the bounds and time range so timeToX can be used as a (Double) -> Float mapper.
 */
package com.bravirix.meter

import androidx.compose.ui.geometry.Rect

private class TimeToXMapper2(
	private val bounds: Rect,
	private val minTime: Double,
	private val maxTime: Double
) : (Double) -> Float {
	override fun invoke(value: Double): Float = timeToX(bounds, minTime, maxTime, value)
}
