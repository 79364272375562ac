/*
 * Shows the Refresh icon tinted white at 80% alpha, with Refresh as its content description for
 * accessibility.
 */
package com.bravirix.meter

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val HistogramRefreshButton = @Composable {
    Icon(Icons.Filled.Refresh, contentDescription = "Refresh", tint = Color.White.copy(alpha = 0.8f))
}
