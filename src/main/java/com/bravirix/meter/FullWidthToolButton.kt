/*
 * Renders ToolButton stretched to the full available width and passes it the stored content as its
 * cell content.
 */
package com.bravirix.meter

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

class FullWidthToolButton(
    private val cellContent: @Composable () -> Unit
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        ToolButton(Modifier.fillMaxWidth(), cellContent)
    }
}
