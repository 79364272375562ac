/*
 * Cancel label typed as a RowScope receiver lambda, matching the content slot of Material3
 * buttons.
 */
package com.bravirix.meter

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val HistogramCancelButton: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}
