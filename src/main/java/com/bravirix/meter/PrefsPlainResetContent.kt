/*
 * Draws a plain Reset label for a row, using the ambient text style unchanged.
 */
package com.bravirix.meter

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text

object PrefsPlainResetContent {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text("Reset")
    }
}
