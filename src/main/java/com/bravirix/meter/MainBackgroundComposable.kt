/*
 * Fills all available space with a Material surface in the theme's background colour and draws
 * MainPreviewComposable inside it, so the previewed app root sits on that background.
 */
package com.bravirix.meter

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

object MainBackgroundComposable {
    @Composable
    operator fun invoke() {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
            content = { MainPreviewComposable() }
        )
    }
}
