package com.bravirix.meter

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.window.FrameWindowScope

@Composable
fun AppRootLambda(scope: FrameWindowScope, state: MutableState<Boolean>) {
    SplashScreenView({ closeDrawer(state) })
}

private fun closeDrawer(state: MutableState<Boolean>) {
    // This always closes the drawer and never toggles it.
    setDrawerOpen(state, false)
}

private fun setDrawerOpen(state: MutableState<Boolean>, open: Boolean) {
    state.value = open
}
