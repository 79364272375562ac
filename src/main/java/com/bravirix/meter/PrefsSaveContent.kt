package com.bravirix.meter

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** RowScope content for the preferences Save button. */
object PrefsSaveContent {
    /**
     * Plain Save label with default style.
     */
    @Composable
    operator fun invoke(rowScope: RowScope) {
        androidx.compose.material3.Text(text = "Save")
    }
}
