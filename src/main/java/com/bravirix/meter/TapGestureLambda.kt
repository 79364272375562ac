/*
 * Runs the shared primary action on every tap detected in the pointer input scope.
 */
package com.bravirix.meter

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun TapGestureLambda(scope: PointerInputScope) {
    scope.detectTapGestures { performPrimaryAction() }
}
