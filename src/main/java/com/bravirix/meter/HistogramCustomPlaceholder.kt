/*
 * Fixed placeholder text ending in an ellipsis character, taking no parameters.
 */
package com.bravirix.meter

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val HistogramCustomPlaceholder = @Composable {
    Text(text = "Custom…")
}
