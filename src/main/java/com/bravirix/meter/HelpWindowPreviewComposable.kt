package com.bravirix.meter

import androidx.compose.runtime.Composable

/**
 * Preview entry point, rendering the help window.
 */
object HelpWindowPreviewComposable {
    @Composable
    operator fun invoke() {
        // Draws the help window with its own defaults; nothing is passed in.
        HelpWindowView()
    }
}
