package com.bravirix.meter

import androidx.compose.runtime.Composable

// A tiny Composable that takes an inner Composable and renders it
class AccentThemeWrapper(
    private val content: @Composable () -> Unit
) : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        content()
    }
}
