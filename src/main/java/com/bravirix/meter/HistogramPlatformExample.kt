/*
 * Fixed example text showing a platform name followed by a negative number.
 */
package com.bravirix.meter

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal val HistogramPlatformExample = @Composable {
    Text(text = "e.g. My Platform -21")
}
