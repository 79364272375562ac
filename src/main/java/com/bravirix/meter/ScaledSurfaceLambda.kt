/*
 * Lays out the content with an AspectFitLayout policy built from the dp width and height and the
 * size state. The policy is rebuilt only when the width or height change, not when the state does.
 */
package com.bravirix.meter

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.unit.IntSize

@Composable
fun ScaledSurfaceLambda(
    content: @Composable () -> Unit,
    modifier: Modifier,
    widthDp: Float,
    heightDp: Float,
    state: MutableState<IntSize>
) {
    Layout(
        content = content,
        modifier = modifier,
        measurePolicy = remember(widthDp, heightDp) { AspectFitLayout(widthDp, heightDp, state) }
    )
}
