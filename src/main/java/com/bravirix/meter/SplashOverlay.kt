/*
 * Shows the splash screen view and hands it a callback that writes false into the caller's
 * visibility state.
 */
package com.bravirix.meter

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope

@Composable
fun SplashOverlay(scope: FrameWindowScope, state: MutableState<Boolean>) {
    SplashScreenView({ hideSplash(state) })
}

private fun hideSplash(state: MutableState<Boolean>) {
    // This always hides the splash and never toggles it.
    setSplashVisible(state, false)
}

private fun setSplashVisible(state: MutableState<Boolean>, visible: Boolean) {
    state.value = visible
}
