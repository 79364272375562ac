/*
 * Holds channel groups and settings so they can be invoked as a composable that draws them as one
 * grouped metrics row.
 */
package com.bravirix.meter

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal class HeaderLambda(private val channels: List<MetricGroup>, private val settings: AppSettings) {
  @Composable
  operator fun invoke(
    scope: RowScope,
  ) {
    GroupedMetricsRow(channels, settings)
  }
}
