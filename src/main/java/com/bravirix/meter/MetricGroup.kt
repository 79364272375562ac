package com.bravirix.meter

/**
 * A labelled group of metric items; the UI uses [groupLabel] and [color] when rendering them.
 */
data class MetricGroup(
    val id: String,
    val groupLabel: String,
    val color: b.c.f.g.n,
    val items: List<MetricItem>,
)
