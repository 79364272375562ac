package com.bravirix.meter

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * Fills the screen with the theme colour and draws the preview inside it.
 */
object MainBackgroundComposable {
    @Composable
    operator fun invoke() {
        Surface(
            modifier = b.c.b.c.bb.c(Modifier, 0f, 1),
            color = MaterialTheme.colorScheme.n(),
            content = { MainPreviewComposable() }
        )
    }
}
