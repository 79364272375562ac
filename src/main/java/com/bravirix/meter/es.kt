package com.bravirix.meter

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun UtilDetailHost(prefs: MutableState<Boolean>) {
    // The body is shown through MeterMainKt.contentView.
    MeterMainKt.contentView {
        UtilDetailBody(prefs = prefs)
    }
}
