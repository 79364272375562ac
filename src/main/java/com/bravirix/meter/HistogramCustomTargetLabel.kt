/*
 * Fixed Custom Target label text, as a parameterless composable lambda.
 */
package com.bravirix.meter

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val HistogramCustomTargetLabel = @Composable {
    Text("Custom Target")
}
