package com.bravirix.meter

import androidx.compose.runtime.Composable

/**
 * Passes null as the second argument, with no other styling applied.
 */
internal fun largeMonoGroupContent(
    value: Float,
): @Composable () -> Unit = {
    renderPhaseProxy(value, null)
}
