/*
 * Coroutine effect that pushes the onTop flag onto the AWT frame titled "UDP Audio Meter".
 */
package com.bravirix.meter

import java.awt.Frame
import kotlinx.coroutines.CoroutineScope

internal class AlwaysOnTopEffect(
    private val onTop: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // If no frame has that title, nothing changes.
        Frame.getFrames().firstOrNull { it.title == "UDP Audio Meter" }
            ?.isAlwaysOnTop = onTop
    }
}
