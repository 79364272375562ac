package com.bravirix.meter

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp

internal class AtmosMonoGroupContent(
    private val width: Dp,
    private val settings: AppSettings
) {

    @Composable
    operator fun invoke() {
        // Text size is five below the configured size, but never under 7
        val fontSize = maxOf(settings.textSize - 5.0, 7.0).sp
        // The text size is worked out again on every call, so changes to the setting show on the
        // next recomposition.
        drawPhaseProxy(width, fontSize)
    }
}
