package com.bravirix.meter

import androidx.compose.ui.graphics.Color

/**
 * A labelled group of metric items; the UI uses [groupLabel] and [color] when rendering them.
 */
data class MetricGroup(
    val id: String,
    val groupLabel: String,
    val color: Color,
    val items: List<MetricItem>,
)
