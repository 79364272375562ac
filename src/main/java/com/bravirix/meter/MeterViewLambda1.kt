package com.bravirix.meter

import androidx.compose.runtime.Composable
import b.c.b.c.bb
import b.c.f.Modifier

/**
 * Takes no arguments of its own; helpScreens is passed straight through to
 * GonioMetersContainerView.
 */
object MeterViewLambda1 {
    @Composable
    operator fun invoke(helpScreens: HelpScreens) {
        GonioMetersContainerView(bb.c(Modifier), helpScreens)
    }
}
