/*
 * Preview entry point that renders ContentView with no arguments.
 */
package com.bravirix.meter

import androidx.compose.runtime.Composable

object MeterMainPreviewComposable {
    @Composable
    operator fun invoke() {
        ContentView()
    }
}
