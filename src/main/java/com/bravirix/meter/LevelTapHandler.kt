/*
 * Reports a level in 0..1 through onLevel as soon as the pointer presses down, before any tap
 * completes, with the top edge giving 1.
 */
package com.bravirix.meter

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

private class LevelTapHandler(
    private val onLevel: (Double) -> Unit
) {
    suspend fun collect(scope: PointerInputScope) {
        scope.detectTapGestures(
            onPress = { offset ->
                onLevel(
                    (1.0 - offset.y / scope.size.height)
                        .coerceIn(0.0, 1.0)
                )
            }
        )
    }
}
