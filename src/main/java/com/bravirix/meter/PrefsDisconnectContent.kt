/*
 * Draws the Disconnect label content for a row at 13 sp in normal weight.
 */
package com.bravirix.meter

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object PrefsDisconnectContent {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // Explicit size and weight override the ambient text style.
        Text("Disconnect", fontSize = 13.sp, fontWeight = FontWeight.Normal)
    }
}
