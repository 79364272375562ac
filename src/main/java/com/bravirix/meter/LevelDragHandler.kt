/*
 * Converts vertical drag positions into levels in 0..1 and passes each to onLevel, once where the
 * drag starts and again on every movement.
 */
package com.bravirix.meter

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputScope

private class LevelDragHandler(
    private val onLevel: (Double) -> Unit
) {
    // Maps the vertical pointer position to a level in 0..1, the top edge being 1
    suspend fun collect(scope: PointerInputScope) {
        // With a height of 200 and y of 50 the level is 0.75; points past an edge clamp to 0 or 1.
        scope.detectDragGestures(
            onDragStart = { offset ->
                onLevel(
                    (1.0 - offset.y / scope.size.height)
                        .coerceIn(0.0, 1.0)
                )
            },
            onDrag = { change, _ ->
                onLevel(
                    (1.0 - change.position.y / scope.size.height)
                        .coerceIn(0.0, 1.0)
                )
            }
        )
    }
}
