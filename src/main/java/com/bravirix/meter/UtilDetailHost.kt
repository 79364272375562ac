package com.bravirix.meter

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun UtilDetailHost(prefs: MutableState<Boolean>) {
    // The body is shown through ComposeHost2.wrap.
    ComposeHost2.wrap {
        UtilDetailBody(prefs = prefs)
    }
}
