/*
 * Binds the bounds and min/max range once, so each call only passes a LUFS value to lufsToY.
 */
package com.bravirix.meter

import androidx.compose.ui.geometry.Rect

private class LufsToYMapperB(
	private val bounds: Rect,
	private val minValue: Double,
	private val maxValue: Double
) : (Double) -> Float {
	override fun invoke(value: Double): Float = lufsToY(bounds, minValue, maxValue, value)
}
