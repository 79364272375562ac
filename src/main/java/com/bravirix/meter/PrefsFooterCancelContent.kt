package com.bravirix.meter

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/** RowScope content for a preferences Cancel button with 13 sp text. */
object PrefsFooterCancelContent {
    /**
     * Same 13 sp styling as the footer Save button.
     */
    @Composable
    operator fun invoke(rowScope: RowScope) {
        androidx.compose.material3.Text(
            text = "Cancel",
            fontSize = 13.sp,
            fontWeight = androidx.compose.ui.text.font.FontWeight.Normal,
        )
    }
}
