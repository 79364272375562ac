/*
 * Renders the fixed "Remove Custom Logo" text at 13 sp with normal weight, for a RowScope content
 * slot.
 */
package com.bravirix.meter

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object RemoveCustomLogoLabelComposable {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(text = "Remove Custom Logo", fontSize = 13.sp, fontWeight = FontWeight.Normal)
    }
}
