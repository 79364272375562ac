/*
 * Renders a "Reset" label at 13 sp from a RowScope call.
 */
package com.bravirix.meter

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

/** RowScope content for the preferences Reset button. */
object PrefsResetContent {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // The ARGB literal has full alpha, so the orange is opaque, and the font weight is left to
        // the surrounding text style.
        androidx.compose.material3.Text(
            text = "Reset",
            color = androidx.compose.ui.graphics.Color(0xFFFFA500),
            fontSize = 13.sp,
        )
    }
}
