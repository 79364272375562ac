/*
 * Renders the fixed "Browse Files" text at 13 sp with normal weight, taking a RowScope so it fits
 * a row content slot.
 */
package com.bravirix.meter

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object BrowseFilesLabelComposable {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(text = "Browse Files", fontSize = 13.sp, fontWeight = FontWeight.Normal)
    }
}
