package com.bravirix.meter

import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.ConditionalRunLambda(
    state: b.c.e.aB,
    flag: Boolean,
    mode: MeterState,
    target: b.c.f.e.N
) {
    // The target runs only when the state flag, the given flag and the overlay are all off.
    if (!(state.b() as Boolean) && !flag && !mode.isOverlayVisible()) {
        runCatching { target.b() }
    }
}
