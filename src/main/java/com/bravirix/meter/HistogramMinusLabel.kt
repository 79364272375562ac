/*
 * Shows the Unicode minus sign rather than an ASCII hyphen as its label.
 */
package com.bravirix.meter

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val HistogramMinusLabel = @Composable {
    Text("−")
}
