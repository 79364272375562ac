/*
 * Requests focus on the target only when the state, the flag and the meter overlay are all false,
 * and discards any failure from the request.
 */
package com.bravirix.meter

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.ConditionalRunLambda(
    state: MutableState<Boolean>,
    flag: Boolean,
    meterState: MeterState,
    target: FocusRequester
) {
    if (!state.value && !flag && !meterState.isOverlayVisible()) {
        runCatching { target.requestFocus() }
    }
}
