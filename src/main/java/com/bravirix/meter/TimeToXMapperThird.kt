/*
 * Holds a rect with a time window and passes each time to timeToX, returning its Float.
 */
package com.bravirix.meter

import androidx.compose.ui.geometry.Rect

private class TimeToXMapperThird(private val rect: Rect, private val minTime: Double, private val maxTime: Double) : (Double) -> Float {
    override fun invoke(time: Double) = timeToX(rect, minTime, maxTime, time)
}
