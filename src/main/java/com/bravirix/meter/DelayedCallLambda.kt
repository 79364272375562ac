package com.bravirix.meter

import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.DelayedCallLambda(target: FocusRequester) {
    // Wait one frame before calling the target
    withFrameNanos { _ -> Unit }
    // Any exception from the target is discarded, so the coroutine carries on.
    runCatching { target.requestFocus() }
}
