/*
 * Draws the chart icon for the histogram meter style, marked when that style is active by a
 * primary-colour tint over a white backdrop at 0.2 alpha. Otherwise it shows a white tint over 0.1
 * alpha.
 */
package com.bravirix.meter

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.InsertChart
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

internal class HistogramStyleIcon(private val settings: AppSettings) {
  @Composable
  operator fun invoke() {
      val icon = Icons.Filled.InsertChart
      // The active style is read from AppSettings itself, so the icon follows the shared
      // meterStyle value.
      val tint = if (AppSettings.meterStyle == MeterStyle.HISTO) {
        MaterialTheme.colorScheme.primary
      } else {
        Color.White
      }
      // The background comes before the padding in the modifier chain, so the rounded backdrop
      // also covers the 4 dp of padding around the glyph.
      Icon(
        icon,
        "Loudness histogram",
        Modifier
          .background(
            Color.White.copy(alpha = if (AppSettings.meterStyle == MeterStyle.HISTO) 0.2f else 0.1f),
            RoundedCornerShape(2.dp),
          )
          .padding(4.dp),
        tint,
      )
  }
}
