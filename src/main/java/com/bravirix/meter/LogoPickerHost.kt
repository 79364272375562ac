package com.bravirix.meter

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun LogoPickerHost(shown: MutableState<Boolean>) {
    // The body is shown through ComposeHost2.wrap.
    ComposeHost2.wrap {
        // shown is passed on unchanged, and the pane closes the picker through it.
        LogoPickerSurface(shown = shown)
    }
}
