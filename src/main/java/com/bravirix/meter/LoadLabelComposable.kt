/*
 * Renders the fixed "Load" text at 13 sp with no explicit font weight.
 */
package com.bravirix.meter

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

object LoadLabelComposable {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(text = "Load", fontSize = 13.sp)
    }
}
