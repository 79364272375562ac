/*
 * Returns a composable calling drawPhaseProxy with the width and a null second argument.
 */
package com.bravirix.meter

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp

internal fun largeMonoGroupContent(
    width: Dp,
): @Composable () -> Unit = {
    drawPhaseProxy(width, null)
}
