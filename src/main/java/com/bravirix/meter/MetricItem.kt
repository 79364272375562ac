package com.bravirix.meter

/** A single labelled metric value. */
data class MetricItem(
    val id: String,
    val label: String,
    val value: String,
    val isPrimary: Boolean,
)
