package com.bravirix.meter

import androidx.compose.runtime.Composable

@Composable
fun ContentViewLambda(state: b.c.e.aB) {
    // This passes the shared state straight to the tool button.
    ToolButton(state)
}
