package com.bravirix.meter

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout

@Composable
fun ScaledSurfaceLambda(
    content: @Composable () -> Unit,
    modifier: Modifier,
    widthDp: Float,
    heightDp: Float,
    state: b.c.e.aB
) {
    Layout(
        content = content,
        modifier = modifier,
        measurePolicy = remember(widthDp, heightDp) { AspectFitLayout(widthDp, heightDp, state) }
    )
}
