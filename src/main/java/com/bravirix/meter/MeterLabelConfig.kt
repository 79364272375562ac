package com.bravirix.meter

/**
 * Configuration for a set of meter labels.
 *
 * @param ids - List of label IDs to display
 * @param xOffset - Horizontal offset
 * @param yPosition - Function mapping the gauge height to the Y position (centered by default)
 */
data class MeterLabelConfig(
	val ids: List<Int>,
	val xOffset: Float,
	val yPosition: (gaugeHeight: Float) -> Float = { gaugeHeight -> gaugeHeight / 2f }
)
