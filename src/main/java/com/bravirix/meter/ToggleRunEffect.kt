package com.bravirix.meter

import androidx.compose.ui.window.WindowState
import kotlinx.coroutines.CoroutineScope

internal class ToggleRunEffect(
    private val state: WindowState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // When true, clears the flag and stops all listening with a reset; otherwise the flag goes
        // back to true.
        if (state.isMinimized) {
            MeterState.setAlwaysOnTop(false)
            MeterUdpClient.instance.stopAllListeningAndReset()
            stoppedByMinimise = true
        } else {
            MeterState.setAlwaysOnTop(true)
            // A restore after a minimise starts the client again; the first run leaves it alone.
            if (stoppedByMinimise) MeterUdpClient.instance.start()
            stoppedByMinimise = false
        }
    }

    private var stoppedByMinimise = false
}
