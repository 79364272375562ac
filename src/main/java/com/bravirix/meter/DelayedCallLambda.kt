package com.bravirix.meter

import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.DelayedCallLambda(target: b.c.f.e.N) {
    // Wait one frame before calling the target
    b.c.e.`as`.a { _ -> Unit }
    // Any exception from the target is discarded, so the coroutine carries on.
    runCatching { target.b() }
}
