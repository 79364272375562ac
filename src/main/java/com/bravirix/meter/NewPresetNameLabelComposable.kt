/*
 * Renders the fixed "New preset name…" text with default text styling.
 */
package com.bravirix.meter

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

object NewPresetNameLabelComposable {
    @Composable
    operator fun invoke() {
        Text(text = "New preset name…")
    }
}
