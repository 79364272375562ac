package com.bravirix.meter

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.window.FrameWindowScope
import androidx.compose.ui.window.WindowState

internal class MeterContentLambda(
    private val windowState: WindowState,
) {
    @Composable
    operator fun invoke(windowScope: FrameWindowScope) {
        // Ensure window has a minimum size scaled by the current density
        val density = LocalDensity.current
        val densityScale = density.density
        // Rebuilds the size effect only when the density changes, so the remembered effect keeps
        // its density.
        val sizeEffect = remember(density) {
            MinimumSizeEffect(density)
        }
        // Keyed on the density scale, so the effect runs again whenever that value changes.
        LaunchedEffect(densityScale, sizeEffect)

        val alwaysOnTop = AppSettings.isAlwaysOnTop()
        // A new effect instance is remembered for each distinct always-on-top value.
        val onTopEffect = remember(alwaysOnTop) {
            AlwaysOnTopEffect(alwaysOnTop)
        }
        // Re-runs when the setting flips, applying it to the window.
        LaunchedEffect(alwaysOnTop, onTopEffect)

        val running = windowState.isMinimized
        // Compares windowState by identity, not by value, to decide whether to rebuild.
        val toggleEffect = remember(windowState) {
            ToggleRunEffect(windowState)
        }
        // Keyed on running, so every change of windowState.isMinimized reruns the toggle logic.
        LaunchedEffect(running, toggleEffect)

        val colors = darkColorScheme()
        MaterialTheme(colorScheme = colors) { MainBackgroundComposable() }
        // The splash lies over the screen until its sequence ends; SplashOverlay then clears it.
        val splash = remember { mutableStateOf(true) }
        if (splash.value) SplashOverlay(windowScope, splash)
    }
}
