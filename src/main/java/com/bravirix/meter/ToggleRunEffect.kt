package com.bravirix.meter

import b.c.f.v.aI
import kotlinx.coroutines.CoroutineScope

internal class ToggleRunEffect(
    private val state: aI,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // When true, clears the flag and stops all listening with a reset; otherwise the flag goes
        // back to true.
        if (state.b()) {
            MeterState.setAlwaysOnTop(false)
            MeterUdpClient.instance.stopAllListeningAndReset()
        } else {
            MeterState.setAlwaysOnTop(true)
        }
    }
}
