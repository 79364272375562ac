/*
 * Renders a "Cancel" label at 13 sp from a RowScope call, with normal weight set explicitly rather
 * than taken from the surrounding text style.
 */
package com.bravirix.meter

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object LogoPickerCancelContent {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        Text("Cancel", fontSize = 13.sp, fontWeight = FontWeight.Normal)
    }
}
