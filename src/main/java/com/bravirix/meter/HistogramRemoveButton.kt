/*
 * Red Remove label typed as a RowScope receiver lambda, so it fits a Material3 button content
 * slot.
 */
package com.bravirix.meter

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal val HistogramRemoveButton: @Composable RowScope.() -> Unit = {
    Text("Remove", color = Color.Red)
}
