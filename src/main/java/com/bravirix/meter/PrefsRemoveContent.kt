/*
 * Renders a red "Remove" label from a RowScope call, leaving its size and weight to the
 * surrounding text style.
 */
package com.bravirix.meter

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

object PrefsRemoveContent {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        androidx.compose.material3.Text(
            text = "Remove",
            color = androidx.compose.ui.graphics.Color.Red,
        )
    }
}
