/*
 * Preview entry point that renders MeterAppRoot with no arguments.
 */
package com.bravirix.meter

import androidx.compose.runtime.Composable

object MainPreviewComposable {
    @Composable
    operator fun invoke() {
        MeterAppRoot()
    }
}
