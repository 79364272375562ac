package com.bravirix.meter

import androidx.compose.runtime.Composable

/**
 * Despite its name, renders the help window.
 */
object MeterMainTitleComposable {
    @Composable
    operator fun invoke() {
        HelpWindowView()
    }
}
