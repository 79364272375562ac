/*
 * Shows the Clear icon tinted red at 85% alpha, with Clear as its content description for screen
 * readers.
 */
package com.bravirix.meter

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val HistogramClearButton = @Composable {
    Icon(Icons.Filled.Clear, contentDescription = "Clear", tint = Color.Red.copy(alpha = 0.85f))
}
