package com.bravirix.meter

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal class HeaderLambda(private val channels: List<Any>, private val settings: AppSettings) {
  @Composable
  operator fun invoke(
    scope: RowScope,
  ) {
    GroupedMetrics(channels, settings)
  }
}
