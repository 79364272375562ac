/*
 * Passes the boolean state straight to ToolButton, adding nothing else.
 */
package com.bravirix.meter

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

@Composable
fun ToolButtonLambda(state: MutableState<Boolean>) {
    ToolButton(state)
}
