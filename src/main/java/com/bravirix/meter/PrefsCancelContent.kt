package com.bravirix.meter

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** RowScope content for the preferences Cancel button. */
object PrefsCancelContent {
    /**
     * Plain Cancel label with default style.
     */
    @Composable
    operator fun invoke(rowScope: RowScope) {
        androidx.compose.material3.Text(text = "Cancel")
    }
}
