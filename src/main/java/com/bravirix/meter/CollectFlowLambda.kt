package com.bravirix.meter

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

private suspend fun CollectFlowLambda(flow: PointerInputScope) {
    // Each callback from this call runs the primary action.
    flow.detectTapGestures { performPrimaryAction() }
}
