package com.bravirix.meter

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

/** RowScope content for the preferences Save button. */
object PrefsSaveContent : @Composable RowScope.() -> Unit {
    /**
     * Plain Save label with default style.
     */
    @Composable
    override fun invoke(rowScope: RowScope) {
        androidx.compose.material3.Text(text = "Save")
    }
}
