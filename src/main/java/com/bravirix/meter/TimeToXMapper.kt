/*
 * Binds a rect and time range to timeToX so callers pass only one time value.
 */
package com.bravirix.meter

import androidx.compose.ui.geometry.Rect

private class TimeToXMapper(private val rect: Rect, private val minTime: Double, private val maxTime: Double) : (Double) -> Float {
    override fun invoke(time: Double) = timeToX(rect, minTime, maxTime, time)
}
